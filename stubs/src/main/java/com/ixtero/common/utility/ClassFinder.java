// Stand-in for the maker's common utility library, which can't be had: only the members this project calls.
// The class path scanning is handed on to ClassGraph.
package com.ixtero.common.utility;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

public final class ClassFinder {

    private ClassFinder() {
    }

    /**
     * Hands the filter every class on the class path whose name starts with one
     * of the given package names; the empty name stands for every package.
     *
     * @param filter the filter that collects from the classes.
     * @param packages the package names, as prefixes of class names.
     */
    public static void visit(final MethodAnnotationFilter filter, final String[] packages) {
        ScanResult scanResult = new ClassGraph().enableClassInfo().enableMethodInfo().enableAnnotationInfo().scan();
        try {
            for (ClassInfo classInfo : scanResult.getClassesWithMethodAnnotation(filter.getAnnotation().getName())) {
                for (String prefix : packages) {
                    if (classInfo.getName().startsWith(prefix)) {
                        filter.visit(classInfo.loadClass());
                        break;
                    }
                }
            }
        } finally {
            scanResult.close();
        }
    }
}
