package com.xj.anylogic.engine.internal.presentation;

/**
 * Something that draw commands can refer to: a shape, a light or a 3D group.
 * The renderer keys its elements by these objects.
 */
public interface PresentationElement {
}
