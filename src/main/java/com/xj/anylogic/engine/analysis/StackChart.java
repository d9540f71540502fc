/*
 * Draws the data items as one column stacked from zero, each segment as tall as its value with
 * negatives counted as zero. The column is drawn against a left axis ranged from 0 to that sum,
 * and the axis is created on the first draw and then reused.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.util.List;

/**
 * Data items of shape (i, j) stacked in one column (negative values count as zero) against a vertical {@link Axis}.
 */
public class StackChart extends BarChart {
    private static final long serialVersionUID = 8851146096120347032L;

    private Axis axis;

    public StackChart(Presentable presentable, int i, int j) {
        super(presentable, i, j);
    }

    @Override
    protected void drawChart(Graphics2D g, int width, int height) {
        List<DataItem> items = items();
        double total = 0;
        for (DataItem item : items)
            total += Math.max(item.getValue(), 0);
        if (axis == null)
            axis = createAxis(Axis.LEFT, false);
        axis.setSize(width, height);
        axis.setRange(0, total);
        drawAxis(g, axis);
        // A horizontal span of 0..1 lets the column sit at 0.2..0.8, the middle 60% of the width.
        Chart2DPlot.Mapping m = new Chart2DPlot.Mapping(0, 1, axis.getMin(), axis.getMax(), width, height);
        double bottom = 0;
        for (int k = 0; k < items.size(); k++) {
            double top = bottom + Math.max(items.get(k).getValue(), 0);
            // y0 is the pixel of the segment's top value and y1 the pixel of its bottom, and y1 -
            // y0 is the filled height; e.g. values 2 and 3 give segments 0..2 and 2..5.
            int y0 = (int) Math.round(m.y(top)), y1 = (int) Math.round(m.y(bottom));
            g.setColor(colorAt(legendColors(), k));
            g.fillRect((int) Math.round(m.x(0.2)), y0, (int) Math.round(m.x(0.8) - m.x(0.2)), y1 - y0);
            bottom = top;
        }
    }
}
