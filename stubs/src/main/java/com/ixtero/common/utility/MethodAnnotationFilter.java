// Stand-in for the maker's common utility library, which can't be had: only the members this project calls.
package com.ixtero.common.utility;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects, from the classes that ClassFinder visits, the methods that carry an annotation.
 */
public class MethodAnnotationFilter {

    private final Class<? extends Annotation> annotation;
    private final Set<Method> methods = new LinkedHashSet<Method>();

    public MethodAnnotationFilter(final Class<? extends Annotation> annotation) {
        this.annotation = annotation;
    }

    Class<? extends Annotation> getAnnotation() {
        return annotation;
    }

    void visit(final Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                methods.add(method);
            }
        }
    }

    /**
     * @return the annotated methods of the classes visited so far.
     */
    public Collection<Method> getMethods() {
        return methods;
    }
}
