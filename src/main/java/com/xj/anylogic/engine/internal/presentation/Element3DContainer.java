package com.xj.anylogic.engine.internal.presentation;

/**
 * Holder of a 3D element that contains a whole scene (a 3D window).
 */
public interface Element3DContainer extends Element3DHolder {
}
