/*
 * Draws each data set as a horizontal band of equal height over a time axis, with no vertical
 * axis. Each sample fills from its own x to the next sample's x, and the last sample fills to the
 * right edge. The fill colour is the one the presentable gives for the sample's y. The time axis
 * comes from TimePlot.timeAxis, so it shows dates when a date format is set.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * One band per data set over model time, each sample interval coloured by the presentable's
 * getShapeChartColorFromDouble of its value.
 */
public class TimeColorChart extends Chart2DPlot {
    private static final long serialVersionUID = 3319419478474718553L;

    public TimeColorChart(Presentable presentable, int i, int j) {
        super(presentable, i, j);
    }

    @Override
    Axis createHorizontalAxis() {
        return TimePlot.timeAxis(this);
    }

    @Override
    Axis createVerticalAxis() {
        return null;
    }

    @Override
    void drawData(Graphics2D g, Mapping m, List<DataSet> sets) {
        // Taking the max with 1 avoids dividing by zero when there are no sets; e.g. height 120
        // and three sets give bands 40 high.
        double band = (double) m.height / Math.max(sets.size(), 1);
        for (int k = 0; k < sets.size(); k++) {
            DataSet set = sets.get(k);
            for (int n = 0; n < set.size(); n++) {
                double left = m.x(set.getX(n));
                double right = n + 1 < set.size() ? m.x(set.getX(n + 1)) : m.width;
                g.setColor(presentable.getShapeChartColorFromDouble(shapeIndex, itemIndex, set.getY(n)));
                g.fill(new Rectangle2D.Double(left, k * band, right - left, band));
            }
        }
    }
}
