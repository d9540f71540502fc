package com.xj.anylogic.engine.analysis;

import java.io.Serializable;

/**
 * Counts of (x, y) points in a grid of equal cells over [xMin, xMax] x [yMin, yMax]; points outside fall into the
 * nearest border cell.
 */
public class Histogram2DData implements Serializable {
    private static final long serialVersionUID = -6200467036683327262L;

    private final double xMin, xMax, yMin, yMax;
    private final int[][] counts;

    public Histogram2DData(int xIntervals, double xMin, double xMax, int yIntervals, double yMin, double yMax) {
        counts = new int[xIntervals][yIntervals];
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    private static int cell(double v, double min, double max, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.floor((v - min) / (max - min) * n)));
    }

    /** Counts a point. */
    public void add(double x, double y) {
        counts[cell(x, xMin, xMax, counts.length)][cell(y, yMin, yMax, counts[0].length)]++;
    }

    public int getNumberOfXIntervals() {
        return counts.length;
    }

    public int getNumberOfYIntervals() {
        return counts[0].length;
    }

    /** @return the points counted in cell (x, y) */
    public int getCount(int x, int y) {
        return counts[x][y];
    }

    public double getXMin() {
        return xMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMin() {
        return yMin;
    }

    public double getYMax() {
        return yMax;
    }
}
