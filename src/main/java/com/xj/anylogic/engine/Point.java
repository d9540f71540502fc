/*
 * A mutable point with public x and y coordinates of the presentation plane.
 */
package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A point of the presentation plane.
 */
public class Point implements Serializable {
    private static final long serialVersionUID = -2212683585309573437L;

    public double x, y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
