package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.presentation.ShapeControl;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A chart control: a Swing component that paints the chart area (with its data and axes) inside the control and a
 * legend below it. A chart of shape (i, j) reads its properties and data from the presentable on every paint.
 */
public abstract class Chart extends ShapeControl {
    private static final long serialVersionUID = -5850419398739434575L;

    /**
     * The appearance of a chart: the control colours, the chart area inside the control, the legend band and the axis
     * colours.
     */
    public static class Properties implements Serializable {
        private static final long serialVersionUID = 4416287826532604880L;

        public final Color backgroundColor, borderColor, chartBackgroundColor, chartBorderColor, textColor, gridColor, scaleColor;
        public final int chartX, chartY, chartWidth, chartHeight;
        /** Height of the legend band at the bottom of the control; it is drawn when legendPosition is not 0. */
        public final int legendSize, legendPosition;
        /** SimpleDateFormat pattern of the time axis of time charts; null shows model time. */
        public String dateFormat;

        public Properties(Color backgroundColor, Color borderColor, int chartX, int chartY, int chartWidth, int chartHeight,
                Color chartBackgroundColor, Color chartBorderColor, Color textColor, int legendSize, int legendPosition,
                Color gridColor, Color scaleColor) {
            this.backgroundColor = backgroundColor;
            this.borderColor = borderColor;
            this.chartX = chartX;
            this.chartY = chartY;
            this.chartWidth = chartWidth;
            this.chartHeight = chartHeight;
            this.chartBackgroundColor = chartBackgroundColor;
            this.chartBorderColor = chartBorderColor;
            this.textColor = textColor;
            this.legendSize = legendSize;
            this.legendPosition = legendPosition;
            this.gridColor = gridColor;
            this.scaleColor = scaleColor;
        }
    }

    protected final Properties properties;
    private transient JComponent component;

    /** Creates the chart of shape (i, j); without properties from the presentable, a plain layout fills the control. */
    protected Chart(Presentable presentable, int i, int j) {
        super(presentable, i, j);
        Properties p = presentable.getShapeChartProperties(i, j);
        this.properties = p != null ? p : new Properties(null, null, 40, 10, Math.max((int) width - 50, 1),
            Math.max((int) height - 35, 1), Color.WHITE, Color.GRAY, Color.BLACK, 0, 0, Color.LIGHT_GRAY, Color.BLACK);
    }

    protected Chart(Presentable presentable, boolean visible, int x, int y, int width, int height, Properties properties) {
        super(presentable, visible, x, y, width, height);
        this.properties = properties;
    }

    /** Repaints the chart with the current data. */
    public void refresh() {
        getJComponent().repaint();
    }

    @Override
    public void update() {
        refresh();
    }

    @Override
    public void action() {
    }

    @Override
    public void setValueToDefault() {
    }

    @Override
    public JComponent getJComponent() {
        if (component == null) {
            component = new JPanel(null) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void paintComponent(Graphics g) {
                    paintChart((Graphics2D) g, getWidth(), getHeight());
                }
            };
            component.setOpaque(false);
        }
        return component;
    }

    /** Paints the whole chart, width x height pixels, into g. */
    public void paintChart(Graphics2D g, int width, int height) {
        Properties p = properties;
        g.setFont(PresentationSupport.getPlotFont());
        if (p.backgroundColor != null) {
            g.setColor(p.backgroundColor);
            g.fillRect(0, 0, width, height);
        }
        if (p.borderColor != null) {
            g.setColor(p.borderColor);
            g.drawRect(0, 0, width - 1, height - 1);
        }
        if (p.chartBackgroundColor != null) {
            g.setColor(p.chartBackgroundColor);
            g.fillRect(p.chartX, p.chartY, p.chartWidth, p.chartHeight);
        }
        Graphics2D area = (Graphics2D) g.create();
        area.translate(p.chartX, p.chartY);
        drawChart(area, p.chartWidth, p.chartHeight);
        area.dispose();
        if (p.chartBorderColor != null) {
            g.setColor(p.chartBorderColor);
            g.drawRect(p.chartX, p.chartY, p.chartWidth, p.chartHeight);
        }
        if (p.legendPosition != 0 && p.legendSize > 0)
            drawLegend(g, height - p.legendSize, width);
    }

    private void drawLegend(Graphics2D g, int top, int width) {
        List<String> titles = legendTitles();
        List<Color> colors = legendColors();
        FontMetrics m = g.getFontMetrics();
        int x = 4, y = top + (properties.legendSize - m.getHeight()) / 2;
        for (int k = 0; k < titles.size() && k < colors.size(); k++) {
            String title = titles.get(k) == null ? "" : titles.get(k);
            g.setColor(colors.get(k));
            g.fillRect(x, y + 2, 8, 8);
            g.setColor(properties.textColor == null ? Color.BLACK : properties.textColor);
            g.drawString(title, x + 12, y + m.getAscent());
            x += m.stringWidth(title) + 24;
            if (x > width)
                break;
        }
    }

    /** Draws the chart area (data and axes) of the given size into g, whose origin is the area's top left corner. */
    protected abstract void drawChart(Graphics2D g, int width, int height);

    /** @return the legend titles (the data titles of shape (i, j) by default) */
    protected List<String> legendTitles() {
        List<String> titles = shapeIndex < 0 ? null : presentable.getShapeChartDataTitles(shapeIndex, itemIndex);
        return titles == null ? Collections.<String>emptyList() : titles;
    }

    /** @return the legend colours (the data colours of shape (i, j) by default) */
    protected List<Color> legendColors() {
        List<Color> colors = shapeIndex < 0 ? null : presentable.getShapeChartDataColors(shapeIndex, itemIndex);
        return colors == null ? Collections.<Color>emptyList() : colors;
    }

    /** @return a numeric axis on the given side with this chart's fonts and colours (labels outside the area) */
    final Axis createAxis(int side, boolean fixedBounds) {
        return new Axis(side, fixedBounds, false, 1, PresentationSupport.getPlotFont(), properties.gridColor,
            properties.scaleColor, true);
    }

    /** Draws the axis on a copy of g, so its style does not leak. */
    static void drawAxis(Graphics2D g, Axis axis) {
        Graphics2D copy = (Graphics2D) g.create();
        axis.draw(copy);
        copy.dispose();
    }

    /** @return the colour k of the list, or a hue spread by k when there is none */
    static Color colorAt(List<Color> colors, int k) {
        return colors != null && k < colors.size() && colors.get(k) != null ? colors.get(k)
            : Color.getHSBColor(0.6f + k * 0.17f, 0.8f, 0.8f);
    }
}
