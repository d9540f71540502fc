/*
 * Draws the first 2D histogram supplied for this shape and item as a grid of filled cells. Each
 * cell's colour is blended channel by channel from the low to the high colour by its count divided
 * by the largest count. The axes are created on the first draw and re-ranged each time to the
 * histogram's x and y bounds. The cells are placed by cell index, so the grid fills the plot
 * whatever those bounds are. The axes are drawn after the cells so they stay on top.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.List;

/**
 * 2D histograms of shape (i, j): every cell coloured between the low and high colour by its share of the fullest cell.
 */
public class Histogram2D extends Chart {
    private static final long serialVersionUID = 5093460519287700617L;

    /** The colours of empty and of the fullest cells. */
    public static class Appearance implements Serializable {
        private static final long serialVersionUID = -3025063546440426342L;

        public final Color lowColor, highColor;

        public Appearance(Color lowColor, Color highColor) {
            this.lowColor = lowColor;
            this.highColor = highColor;
        }
    }

    private Axis horizontal, vertical;

    public Histogram2D(Presentable presentable, int i, int j) {
        super(presentable, i, j);
    }

    /**
     * Blends one colour channel linearly: f 0 gives a and f 1 gives b; e.g. a 255, b 0 and f 0.5
     * give 127.5, which rounds to 128.
     */
    private static int mix(int a, int b, double f) {
        return (int) Math.round(a + (b - a) * f);
    }

    @Override
    protected void drawChart(Graphics2D g, int width, int height) {
        List<Histogram2DData> data = presentable.getShapeChartHistograms2D(shapeIndex, itemIndex);
        if (data == null || data.isEmpty())
            return;
        List<Appearance> options = presentable.getShapeChartHistogram2DOptions(shapeIndex, itemIndex);
        Histogram2DData h = data.get(0);
        // Without options the cells blend from white for empty cells to blue for the fullest.
        Appearance a = options != null && !options.isEmpty() ? options.get(0) : new Appearance(Color.WHITE, Color.BLUE);
        if (horizontal == null) {
            horizontal = createAxis(Axis.BOTTOM, true);
            vertical = createAxis(Axis.LEFT, true);
        }
        horizontal.setSize(width, height);
        horizontal.setRange(h.getXMin(), h.getXMax());
        vertical.setSize(width, height);
        vertical.setRange(h.getYMin(), h.getYMax());
        // Starting at 1 keeps the divisor non-zero, so an all-empty grid gives f 0 and the low
        // colour everywhere.
        int max = 1;
        for (int x = 0; x < h.getNumberOfXIntervals(); x++)
            for (int y = 0; y < h.getNumberOfYIntervals(); y++)
                max = Math.max(max, h.getCount(x, y));
        Chart2DPlot.Mapping m = new Chart2DPlot.Mapping(0, h.getNumberOfXIntervals(), 0, h.getNumberOfYIntervals(), width, height);
        for (int x = 0; x < h.getNumberOfXIntervals(); x++)
            for (int y = 0; y < h.getNumberOfYIntervals(); y++) {
                double f = (double) h.getCount(x, y) / max;
                g.setColor(new Color(mix(a.lowColor.getRed(), a.highColor.getRed(), f), mix(a.lowColor.getGreen(),
                    a.highColor.getGreen(), f), mix(a.lowColor.getBlue(), a.highColor.getBlue(), f)));
                int left = (int) Math.round(m.x(x)), top = (int) Math.round(m.y(y + 1));
                g.fillRect(left, top, (int) Math.round(m.x(x + 1)) - left, (int) Math.round(m.y(y)) - top);
            }
        drawAxis(g, horizontal);
        drawAxis(g, vertical);
    }
}
