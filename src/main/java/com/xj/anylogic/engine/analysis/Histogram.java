/*
 * Draws every histogram the presentable supplies for this shape and item as bars whose heights are
 * each interval's share of values, against a bottom value axis and a left axis starting at zero.
 * drawChart first scans all HistogramData to find one common x span and the tallest share. It then
 * sizes and ranges both axes and fills one bar per interval, in the same colours legendColors
 * reports, so each histogram's bars match its legend entry. The axes are made on the first draw
 * and reused after that.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Histograms of shape (i, j): the probability density of each interval as a bar, against numeric axes.
 */
public class Histogram extends Chart {
    private static final long serialVersionUID = -4244409632590009254L;

    /** How one histogram is drawn. */
    public static class Appearance implements Serializable {
        private static final long serialVersionUID = 4727950829452919366L;

        public final Color barColor;

        public Appearance(Color barColor) {
            this.barColor = barColor;
        }
    }

    private Axis horizontal, vertical;

    public Histogram(Presentable presentable, int i, int j) {
        super(presentable, i, j);
    }

    private List<HistogramData> histograms() {
        List<HistogramData> data = presentable.getShapeChartHistograms(shapeIndex, itemIndex);
        // A null list from the presentable counts as no histograms, so both methods below can loop
        // without a null check.
        return data == null ? Collections.<HistogramData>emptyList() : data;
    }

    @Override
    protected List<Color> legendColors() {
        List<Appearance> a = presentable.getShapeChartHistogramOptions(shapeIndex, itemIndex);
        List<Color> colors = new ArrayList<Color>();
        for (int k = 0; k < histograms().size(); k++)
            colors.add(a != null && k < a.size() ? a.get(k).barColor : colorAt(null, k));
        return colors;
    }

    @Override
    protected void drawChart(Graphics2D g, int width, int height) {
        List<HistogramData> data = histograms();
        double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY, top = 0;
        for (HistogramData h : data) {
            x0 = Math.min(x0, h.getXMin());
            x1 = Math.max(x1, h.getXMax());
            for (int k = 0; k < h.getNumberOfIntervals(); k++)
                top = Math.max(top, h.getPDF(k));
        }
        // With no histograms x0 stays +infinity and x1 stays -infinity, so the span falls back to
        // 0..1 while top stays 0.
        if (x0 > x1) {
            x0 = 0;
            x1 = 1;
        }
        if (horizontal == null) {
            horizontal = createAxis(Axis.BOTTOM, true);
            vertical = createAxis(Axis.LEFT, false);
        }
        horizontal.setSize(width, height);
        horizontal.setRange(x0, x1);
        vertical.setSize(width, height);
        vertical.setRange(0, top);
        drawAxis(g, horizontal);
        drawAxis(g, vertical);
        // The vertical bounds are read back from the axis after setRange, so the bars use whatever
        // range the axis settled on.
        Chart2DPlot.Mapping m = new Chart2DPlot.Mapping(x0, x1, vertical.getMin(), vertical.getMax(), width, height);
        List<Color> colors = legendColors();
        for (int n = 0; n < data.size(); n++) {
            HistogramData h = data.get(n);
            g.setColor(colors.get(n));
            for (int k = 0; k < h.getNumberOfIntervals(); k++) {
                // Interval k starts at xMin + k * width; e.g. xMin 0, width 2.5 and k 2 give the
                // interval 5..7.5.
                double a = h.getXMin() + k * h.getIntervalWidth();
                int left = (int) Math.round(m.x(a)), right = (int) Math.round(m.x(a + h.getIntervalWidth()));
                int y = (int) Math.round(m.y(h.getPDF(k)));
                // The bar is one pixel narrower than its interval to leave a gap, but at least 1
                // wide so narrow intervals still show. Its height runs from the share down to the
                // pixel of value 0.
                g.fillRect(left, y, Math.max(right - left - 1, 1), (int) Math.round(m.y(0)) - y);
            }
        }
    }
}
