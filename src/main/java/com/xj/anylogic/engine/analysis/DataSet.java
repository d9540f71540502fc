package com.xj.anylogic.engine.analysis;

import java.io.Serializable;

/**
 * The last capacity (x, y) samples added.
 */
public class DataSet implements Serializable {
    private static final long serialVersionUID = -1412549096463318640L;

    private final double[] xs, ys;
    private int start, size;

    public DataSet(int capacity) {
        xs = new double[capacity];
        ys = new double[capacity];
    }

    /** Adds a sample; when full, the oldest one is dropped. */
    public void add(double x, double y) {
        if (xs.length == 0)
            return;
        int index = (start + size) % xs.length;
        if (size == xs.length)
            start = (start + 1) % xs.length;
        else
            size++;
        xs[index] = x;
        ys[index] = y;
    }

    public int size() {
        return size;
    }

    /** @return x of sample n, the oldest being 0 */
    public double getX(int n) {
        return xs[(start + n) % xs.length];
    }

    /** @return y of sample n, the oldest being 0 */
    public double getY(int n) {
        return ys[(start + n) % ys.length];
    }

    private double extreme(double[] values, boolean max) {
        double result = max ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        for (int n = 0; n < size; n++) {
            double v = values[(start + n) % values.length];
            result = max ? Math.max(result, v) : Math.min(result, v);
        }
        return result;
    }

    /** @return the smallest x (+infinity when empty) */
    public double getXMin() {
        return extreme(xs, false);
    }

    /** @return the largest x (-infinity when empty) */
    public double getXMax() {
        return extreme(xs, true);
    }

    /** @return the smallest y (+infinity when empty) */
    public double getYMin() {
        return extreme(ys, false);
    }

    /** @return the largest y (-infinity when empty) */
    public double getYMax() {
        return extreme(ys, true);
    }
}
