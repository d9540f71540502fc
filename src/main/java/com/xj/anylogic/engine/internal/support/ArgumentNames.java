package com.xj.anylogic.engine.internal.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Selects which parts ({@link ParamKind}) describe the annotated element.
 */
@Target( { ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface ArgumentNames {

	// SOURCE retention: the annotation is dropped at compile time and is invisible to reflection.
	public ParamKind[] getFields() default { ParamKind.NAME, ParamKind.ARGUMENTS };

}
