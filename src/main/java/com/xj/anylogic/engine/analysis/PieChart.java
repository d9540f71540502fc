/*
 * Draws the data items as pie sectors starting at the top (90 degrees) and running clockwise. Each
 * sector's size is the item's share of the sum of the non-negative values. The circle is centred
 * in the plot, with a diameter equal to the shorter side.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.util.List;

/**
 * Data items of shape (i, j) as sectors of a circle, clockwise from the top, in proportion to their positive values.
 */
public class PieChart extends BarChart {
    private static final long serialVersionUID = -498715391719567457L;

    public PieChart(Presentable presentable, int i, int j) {
        super(presentable, i, j);
    }

    @Override
    protected void drawChart(Graphics2D g, int width, int height) {
        List<DataItem> items = items();
        double total = 0;
        for (DataItem item : items)
            total += Math.max(item.getValue(), 0);
        // Nothing is drawn when no item is positive, which also keeps the division below from
        // dividing by zero.
        if (total <= 0)
            return;
        int d = Math.min(width, height);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double start = 90;
        for (int k = 0; k < items.size(); k++) {
            // A negative extent turns clockwise; e.g. values 1 and 3 give -90 and -270 degrees,
            // and a negative value gets a sector of zero size.
            double extent = -360 * Math.max(items.get(k).getValue(), 0) / total;
            g.setColor(colorAt(legendColors(), k));
            g.fill(new Arc2D.Double((width - d) / 2.0, (height - d) / 2.0, d, d, start, extent, Arc2D.PIE));
            start += extent;
        }
    }
}
