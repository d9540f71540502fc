/*
 * Draws the data sets over time as filled areas stacked in list order, using the x values of the
 * first set for every set. dataRange widens the vertical range so it spans 0 and every stacked
 * total. drawData paints from the last set, which is the full stack, down to the first. Each lower
 * area is therefore painted over the higher ones, and only its own band stays visible.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.List;

/**
 * Data sets over model time stacked on each other as filled areas; the sets are taken to share the samples of the
 * first one.
 */
public class TimeStackChart extends Chart2DPlot {
    private static final long serialVersionUID = -2960262227367849302L;

    public TimeStackChart(Presentable presentable, int i, int j) {
        super(presentable, i, j);
    }

    @Override
    Axis createHorizontalAxis() {
        return TimePlot.timeAxis(this);
    }

    /** @return the stacked value of the first count sets at sample n */
    private static double stacked(List<DataSet> sets, int count, int n) {
        double sum = 0;
        for (int k = 0; k < count; k++)
            if (n < sets.get(k).size())
                sum += sets.get(k).getY(n);
        return sum;
    }

    @Override
    double[] dataRange(List<DataSet> sets) {
        double[] r = super.dataRange(sets);
        if (sets.isEmpty() || sets.get(0).size() == 0)
            return r;
        // Starting the min and max at 0 keeps the zero baseline in range; e.g. totals 3 and 5 give
        // 0..5.
        r[2] = 0;
        r[3] = 0;
        for (int n = 0; n < sets.get(0).size(); n++) {
            double top = stacked(sets, sets.size(), n);
            r[2] = Math.min(r[2], top);
            r[3] = Math.max(r[3], top);
        }
        return r;
    }

    @Override
    void drawData(Graphics2D g, Mapping m, List<DataSet> sets) {
        if (sets.isEmpty())
            return;
        DataSet base = sets.get(0);
        for (int k = sets.size() - 1; k >= 0; k--) {
            Path2D.Double area = new Path2D.Double();
            // The outline starts and ends on the zero line under the first and last sample, so the
            // closed area reaches down to the baseline.
            area.moveTo(m.x(base.size() > 0 ? base.getX(0) : 0), m.y(0));
            for (int n = 0; n < base.size(); n++)
                area.lineTo(m.x(base.getX(n)), m.y(stacked(sets, k + 1, n)));
            area.lineTo(m.x(base.size() > 0 ? base.getX(base.size() - 1) : 0), m.y(0));
            area.closePath();
            g.setColor(colorOf(k));
            g.fill(area);
        }
    }
}
