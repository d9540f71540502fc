package com.xj.anylogic.engine.analysis;

import java.io.Serializable;

/**
 * Counts of values in equal intervals of [xMin, xMax]; values outside fall into the nearest end interval.
 */
public class HistogramData implements Serializable {
    private static final long serialVersionUID = 2915813862402437009L;

    private final double xMin, xMax;
    private final int[] counts;
    private int count;

    public HistogramData(int numberOfIntervals, double xMin, double xMax) {
        this.counts = new int[numberOfIntervals];
        this.xMin = xMin;
        this.xMax = xMax;
    }

    /** Counts a value. */
    public void add(double value) {
        int k = (int) Math.floor((value - xMin) / getIntervalWidth());
        counts[Math.max(0, Math.min(counts.length - 1, k))]++;
        count++;
    }

    public int getNumberOfIntervals() {
        return counts.length;
    }

    public double getXMin() {
        return xMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getIntervalWidth() {
        return (xMax - xMin) / counts.length;
    }

    /** @return the share of the values in interval k (0 when empty) */
    public double getPDF(int k) {
        return count == 0 ? 0 : (double) counts[k] / count;
    }
}
