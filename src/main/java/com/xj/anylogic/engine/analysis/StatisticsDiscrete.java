package com.xj.anylogic.engine.analysis;

import java.io.Serializable;

/**
 * Count, mean and sample standard deviation of the values added (Welford's running sums).
 */
public class StatisticsDiscrete implements Serializable {
    private static final long serialVersionUID = 7140522381811829745L;

    private int count;
    private double mean, squares;

    /** Adds a value. */
    public void add(double value) {
        count++;
        double delta = value - mean;
        mean += delta / count;
        squares += delta * (value - mean);
    }

    /** Forgets all values. */
    public void reset() {
        count = 0;
        mean = squares = 0;
    }

    public int count() {
        return count;
    }

    /** @return the mean (0 when empty) */
    public double mean() {
        return mean;
    }

    /** @return the sample standard deviation (0 for fewer than two values) */
    public double deviation() {
        return count < 2 ? 0 : Math.sqrt(squares / (count - 1));
    }
}
