/*
 * Plots data sets as lines and dots against a horizontal and an optional vertical axis. On each
 * paint drawChart creates the axes once, takes the data bounds from dataRange, sets each axis to
 * fixed bounds or to those data bounds, draws the axes and then maps every sample through a
 * Mapping built from the axis bounds. Data sets, titles and appearances come from the constructor
 * lists when given, otherwise from the presentable's shape (i, j) on each call. The legend colours
 * and the clipboard export follow the same data sets and titles.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A chart of data sets drawn in an x-y area with a horizontal and a vertical {@link Axis}. The data sets, their titles
 * and appearances are fixed at construction or read from the presentable's shape (i, j) on every paint.
 */
public abstract class Chart2DPlot extends Chart {
    private static final long serialVersionUID = 2130719325860136339L;

    /** How one data set is drawn. */
    public static class Appearance implements java.io.Serializable {
        private static final long serialVersionUID = -7416848470130059287L;

        public final Color color;
        public final boolean drawLine;
        public final int lineWidth;
        public final float pointRadius;
        /** 0: no points; otherwise a dot of pointRadius (at least 1) at every sample. */
        public final int pointStyle;

        public Appearance(Color color, boolean drawLine, int lineWidth, float pointRadius, int pointStyle) {
            this.color = color;
            this.drawLine = drawLine;
            this.lineWidth = lineWidth;
            this.pointRadius = pointRadius;
            this.pointStyle = pointStyle;
        }
    }

    private final List<DataSet> dataSets;
    private final List<String> titles;
    private final List<Appearance> appearances;
    /** Scale types (0: bounds from the data, otherwise fixed to min..max) and label sides of the axes. */
    private final int horizontalScale, verticalScale, horizontalLabels, verticalLabels;
    private final double horizontalMin, horizontalMax, verticalMin, verticalMax;
    private Axis horizontal, vertical;

    /**
     * Null lists make every paint read data sets, titles and appearances from the presentable;
     * scale 0 takes both axes' bounds from the data.
     */
    protected Chart2DPlot(Presentable presentable, int i, int j) {
        super(presentable, i, j);
        dataSets = null;
        titles = null;
        appearances = null;
        horizontalScale = verticalScale = 0;
        horizontalLabels = verticalLabels = 1;
        horizontalMin = horizontalMax = verticalMin = verticalMax = 0;
    }

    protected Chart2DPlot(Presentable presentable, boolean visible, int x, int y, int width, int height, Properties properties,
            int horizontalScale, double horizontalMin, double horizontalMax, int verticalScale, double verticalMin,
            double verticalMax, int horizontalLabels, int verticalLabels, List<DataSet> dataSets, List<String> titles,
            List<Appearance> appearances) {
        // Lists given here are used as they are; a null one falls back to the presentable only
        // when shapeIndex is not negative.
        super(presentable, visible, x, y, width, height, properties);
        this.horizontalScale = horizontalScale;
        this.horizontalMin = horizontalMin;
        this.horizontalMax = horizontalMax;
        this.verticalScale = verticalScale;
        this.verticalMin = verticalMin;
        this.verticalMax = verticalMax;
        this.horizontalLabels = horizontalLabels;
        this.verticalLabels = verticalLabels;
        this.dataSets = dataSets;
        this.titles = titles;
        this.appearances = appearances;
    }

    /** Restores the owner, also into a calendar axis (whose presentable is not serialized). */
    @Override
    public void restoreOwner(Object owner) {
        // The owner is passed on only when the horizontal axis is a DateAxis, which happens only
        // if createHorizontalAxis returns one.
        super.restoreOwner(owner);
        if (horizontal instanceof DateAxis)
            ((DateAxis) horizontal).setPresentable(owner);
    }

    /** @return the data sets shown now (never null) */
    protected final List<DataSet> dataSets() {
        // Asking the presentable on every call lets data changed between paints appear; a null
        // answer becomes an empty list.
        List<DataSet> sets = dataSets != null || shapeIndex < 0 ? dataSets : presentable.getShapeChartDataSets(shapeIndex, itemIndex);
        return sets == null ? Collections.<DataSet>emptyList() : sets;
    }

    private List<Appearance> appearances() {
        // May return null; each caller checks for it and for lists shorter than the data sets.
        return appearances != null || shapeIndex < 0 ? appearances : presentable.getShapeChartDataPlotOptions(shapeIndex, itemIndex);
    }

    /** @return the colour of data set k */
    protected final Color colorOf(int k) {
        List<Appearance> a = appearances();
        // Without an appearance for k, colorAt gives the hue 0.6 + 0.17k, which drawData also uses
        // in its default appearance.
        return a != null && k < a.size() ? a.get(k).color : colorAt(null, k);
    }

    @Override
    protected List<String> legendTitles() {
        return titles != null ? titles : super.legendTitles();
    }

    @Override
    protected List<Color> legendColors() {
        List<Color> colors = new ArrayList<Color>();
        // One colour per legend title, taken from the appearances, so the legend matches the drawn
        // lines.
        for (int k = 0; k < legendTitles().size(); k++)
            colors.add(colorOf(k));
        return colors;
    }

    /** @return the horizontal axis (numeric by default) */
    Axis createHorizontalAxis() {
        // A nonzero scale type makes the axis bounds fixed.
        return new Axis(Axis.BOTTOM, horizontalScale != 0, false, horizontalLabels, PresentationSupport.getPlotFont(),
            properties.gridColor, properties.scaleColor, true);
    }

    /** @return the vertical axis, or null for none */
    Axis createVerticalAxis() {
        return new Axis(Axis.LEFT, verticalScale != 0, false, verticalLabels, PresentationSupport.getPlotFont(),
            properties.gridColor, properties.scaleColor, true);
    }

    /** @return {xMin, xMax, yMin, yMax} of the data (0..1 each way when there is none) */
    double[] dataRange(List<DataSet> sets) {
        // Starting from the infinities, the first non-empty set replaces all four bounds; empty
        // sets are skipped.
        double[] r = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        for (DataSet set : sets) {
            if (set.size() == 0)
                continue;
            r[0] = Math.min(r[0], set.getXMin());
            r[1] = Math.max(r[1], set.getXMax());
            r[2] = Math.min(r[2], set.getYMin());
            r[3] = Math.max(r[3], set.getYMax());
        }
        // The x bounds stay inverted only when no set has samples, so the range then falls back to
        // 0..1 both ways.
        if (r[0] > r[1]) {
            r[0] = r[2] = 0;
            r[1] = r[3] = 1;
        }
        return r;
    }

    @Override
    protected void drawChart(Graphics2D g, int width, int height) {
        // Both axes are made together and kept; vertical may be null, so only horizontal tells
        // whether they exist.
        if (horizontal == null) {
            horizontal = createHorizontalAxis();
            vertical = createVerticalAxis();
        }
        List<DataSet> sets = dataSets();
        double[] r = dataRange(sets);
        horizontal.setSize(width, height);
        horizontal.setRange(horizontalScale != 0 ? horizontalMin : r[0], horizontalScale != 0 ? horizontalMax : r[1]);
        drawAxis(g, horizontal);
        // Without a vertical axis, the y mapping uses the raw data bounds.
        double[] v = { r[2], r[3] };
        if (vertical != null) {
            vertical.setSize(width, height);
            vertical.setRange(verticalScale != 0 ? verticalMin : r[2], verticalScale != 0 ? verticalMax : r[3]);
            drawAxis(g, vertical);
            // The mapping takes the axis's own reported bounds, so the data lines up with the
            // scale drawn.
            v[0] = vertical.getMin();
            v[1] = vertical.getMax();
        }
        Graphics2D data = (Graphics2D) g.create();
        // One extra pixel keeps samples on the right and bottom edges visible while clipping
        // anything beyond the area.
        data.clipRect(0, 0, width + 1, height + 1);
        data.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawData(data, new Mapping(horizontal.getMin(), horizontal.getMax(), v[0], v[1], width, height), sets);
        data.dispose();
    }

    /** Maps data coordinates to pixels of the chart area. */
    static final class Mapping {
        final double x0, xSpan, y0, ySpan;
        final int width, height;

        Mapping(double x0, double x1, double y0, double y1, int width, int height) {
            this.x0 = x0;
            // An empty or inverted span becomes 1 to avoid dividing by zero: with x0 = x1 = 5,
            // x(5) is 0.
            this.xSpan = x1 > x0 ? x1 - x0 : 1;
            this.y0 = y0;
            this.ySpan = y1 > y0 ? y1 - y0 : 1;
            this.width = width;
            this.height = height;
        }

        double x(double x) {
            return (x - x0) / xSpan * width;
        }

        double y(double y) {
            // Flipped because pixel y grows downward: y0 0, ySpan 10, height 200 gives y(2.5) =
            // 150.
            return height - (y - y0) / ySpan * height;
        }
    }

    /** Draws the data sets as lines and/or dots. */
    void drawData(Graphics2D g, Mapping m, List<DataSet> sets) {
        List<Appearance> a = appearances();
        for (int k = 0; k < sets.size(); k++) {
            DataSet set = sets.get(k);
            // Data sets without an appearance get a 1-pixel line and no dots.
            Appearance ap = a != null && k < a.size() ? a.get(k) : new Appearance(colorOf(k), true, 1, 1f, 0);
            g.setColor(ap.color);
            g.setStroke(new BasicStroke(Math.max(ap.lineWidth, 1)));
            Path2D.Double path = new Path2D.Double();
            // Samples are joined in index order, the first one starting the path.
            for (int n = 0; n < set.size(); n++) {
                double px = m.x(set.getX(n)), py = m.y(set.getY(n));
                if (n == 0)
                    path.moveTo(px, py);
                else
                    path.lineTo(px, py);
                if (ap.pointStyle != 0) {
                    // Each dot has a radius of at least one pixel and is centred on the sample.
                    double r = Math.max(ap.pointRadius, 1);
                    g.fill(new Ellipse2D.Double(px - r, py - r, 2 * r, 2 * r));
                }
            }
            // The line is drawn after the dots, so it lies over them.
            if (ap.drawLine)
                g.draw(path);
        }
    }

    /** Copies the data as tab-separated text (title, x, y per line) to the clipboard. */
    public void copyToClipboard() {
        StringBuilder text = new StringBuilder();
        List<DataSet> sets = dataSets();
        List<String> names = legendTitles();
        // One line per sample; a set without a title gets an empty first column, and x and y use
        // the plain double text, not format.
        for (int k = 0; k < sets.size(); k++)
            for (int n = 0; n < sets.get(k).size(); n++)
                text.append(k < names.size() ? names.get(k) : "").append('\t').append(sets.get(k).getX(n)).append('\t')
                    .append(sets.get(k).getY(n)).append('\n');
        // Nothing is copied when there is no display.
        Utilities.copyToClipboard(text.toString());
    }
}
