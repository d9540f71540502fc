package com.xj.anylogic.engine.analysis;

import java.io.Serializable;

/**
 * One value shown by a bar, stack or pie chart.
 */
public class DataItem implements Serializable {
    private static final long serialVersionUID = 8717592520683286658L;

    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
