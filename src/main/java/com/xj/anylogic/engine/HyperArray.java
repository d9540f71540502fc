package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A multi-dimensional array of doubles stored flat, the first dimension varying fastest.
 */
public class HyperArray implements Serializable {
    private static final long serialVersionUID = -7606478232919005815L;

    private final Dimension[] dimensions;
    private final double[] data;

    public HyperArray(Dimension... dimensions) {
        this.dimensions = dimensions.clone();
        int size = 1;
        for (Dimension d : dimensions)
            size *= d.size();
        data = new double[size];
    }

    /** @return the live flat data */
    public double[] getData() {
        return data;
    }

    public Dimension[] getDimensions() {
        return dimensions.clone();
    }

    /** @return the number of elements */
    public int size() {
        return data.length;
    }
}
