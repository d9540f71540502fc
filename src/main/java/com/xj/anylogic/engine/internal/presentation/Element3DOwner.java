package com.xj.anylogic.engine.internal.presentation;

/**
 * 3D component that brings further 3D elements of its own (an embedded object's presentation).
 */
public interface Element3DOwner extends Element3DComponent {
}
