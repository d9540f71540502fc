package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;

/**
 * A plot of data sets over model time; with a date format in its properties the time axis shows calendar dates on
 * calendar steps ({@link DateAxis}).
 */
public class TimePlot extends Chart2DPlot {
    private static final long serialVersionUID = 6009806606398617093L;

    public TimePlot(Presentable presentable, int i, int j) {
        super(presentable, i, j);
    }

    @Override
    Axis createHorizontalAxis() {
        return timeAxis(this);
    }

    /** @return a DateAxis when the chart has a date format, otherwise the numeric axis */
    static Axis timeAxis(Chart2DPlot chart) {
        Properties p = chart.properties;
        if (p.dateFormat == null)
            return new Axis(Axis.BOTTOM, true, false, 1, PresentationSupport.getPlotFont(),
                p.gridColor, p.scaleColor, true);
        return new DateAxis(chart.getPresentable(), 1, PresentationSupport.getPlotFont(),
            p.gridColor, p.scaleColor, true, p.dateFormat);
    }
}
