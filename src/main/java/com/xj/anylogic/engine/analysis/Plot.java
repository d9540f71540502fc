package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;

import java.awt.Color;
import java.util.List;

/**
 * A plot of data sets over their x values.
 */
public class Plot extends Chart2DPlot {
    private static final long serialVersionUID = -3591873519223779034L;

    public Plot(Presentable presentable, int i, int j) {
        super(presentable, i, j);
    }

    /**
     * Creates a plot of the given data sets.
     * @param legendSize height of the legend band; legendPosition 0 hides it
     * @param horizontalScale 0: x bounds from the data, otherwise horizontalMin..horizontalMax (vertical likewise)
     * @param horizontalLabels label side of the x axis (1: below); verticalLabels likewise (1: left)
     */
    public Plot(Presentable presentable, boolean visible, int x, int y, int width, int height, Color backgroundColor,
            Color borderColor, int chartX, int chartY, int chartWidth, int chartHeight, Color chartBackgroundColor,
            Color chartBorderColor, Color textColor, int legendSize, int legendPosition, int horizontalScale,
            double horizontalMin, double horizontalMax, int verticalScale, double verticalMin, double verticalMax,
            int horizontalLabels, int verticalLabels, Color gridColor, Color scaleColor, List<DataSet> dataSets,
            List<String> titles, List<Chart2DPlot.Appearance> appearances) {
        super(presentable, visible, x, y, width, height, new Properties(backgroundColor, borderColor, chartX, chartY,
            chartWidth, chartHeight, chartBackgroundColor, chartBorderColor, textColor, legendSize, legendPosition, gridColor,
            scaleColor), horizontalScale, horizontalMin, horizontalMax, verticalScale, verticalMin, verticalMax,
            horizontalLabels, verticalLabels, dataSets, titles, appearances);
    }
}
