package com.ixtero.servlet.utility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExceptionHelperFormatter {

	/**
	 * Instances of the given classes will be formatted by the method upon which
	 * this decorator is applied
	 * 
	 * @return The classes whose instances the annotated method formats
	 */
	Class<?>[] value();
}
