/*
 * Draws each data item of shape (i, j) as a vertical bar in its own equal-width slot, scaled by a
 * left value axis whose range always takes in zero. The items are read from the presentable on
 * every paint; the axis is created on the first paint and reused.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.util.Collections;
import java.util.List;

/**
 * Data items of shape (i, j) as bars from zero, side by side, against a vertical value {@link Axis}.
 */
public class BarChart extends Chart {
    private static final long serialVersionUID = -6683526049225312432L;

    private Axis axis;

    public BarChart(Presentable presentable, int i, int j) {
        super(presentable, i, j);
    }

    /** @return the data items shown now (never null) */
    final List<DataItem> items() {
        List<DataItem> items = presentable.getShapeChartDataItems(shapeIndex, itemIndex);
        return items == null ? Collections.<DataItem>emptyList() : items;
    }

    @Override
    protected void drawChart(Graphics2D g, int width, int height) {
        List<DataItem> items = items();
        // Both bounds start at 0, so zero stays inside the range and bars grow from it; with no
        // items the range is 0..0.
        double low = 0, high = 0;
        for (DataItem item : items) {
            low = Math.min(low, item.getValue());
            high = Math.max(high, item.getValue());
        }
        if (axis == null)
            axis = createAxis(Axis.LEFT, false);
        axis.setSize(width, height);
        axis.setRange(low, high);
        drawAxis(g, axis);
        // Item k fills the x slot k..k+1; with no items the slot count 0 makes the mapping fall
        // back to a span of 1.
        Chart2DPlot.Mapping m = new Chart2DPlot.Mapping(0, items.size(), axis.getMin(), axis.getMax(), width, height);
        for (int k = 0; k < items.size(); k++) {
            double value = items.get(k).getValue(), zero = m.y(0), top = m.y(value);
            // The bar covers the middle 70% of its slot: with 4 items and width 400, item 1 runs
            // from pixel 115 to 185.
            int left = (int) Math.round(m.x(k + 0.15)), right = (int) Math.round(m.x(k + 0.85));
            g.setColor(colorAt(legendColors(), k));
            // Pixel y grows downward, so a negative value's top lies below the zero line; the min
            // and abs handle both signs, e.g. axis -10..10, height 200: value 5 fills y 50..100,
            // value -5 fills y 100..150.
            g.fillRect(left, (int) Math.round(Math.min(zero, top)), right - left, (int) Math.round(Math.abs(zero - top)));
        }
    }
}
