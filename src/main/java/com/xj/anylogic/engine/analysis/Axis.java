/*
 * Lays out and paints a numeric chart axis: tick labels, short tick marks and translucent grid
 * lines. Callers pass the data range through setRange and the pixel size through setSize, and each
 * real change reruns computeTicks. computeTicks picks a round tick step and snaps min and max to
 * it. draw then walks from min to max in tickStep increments, maps each value to a 0..1 fraction
 * and hands it to drawLabelAt. With fixedBounds the axis spans exactly the data range and ticks
 * stay inside it; otherwise the shown range is widened outward to whole steps.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class Axis implements Serializable {

    private static final long serialVersionUID = 6104180726731539925L;

    /**
     * Side codes for the side field. LEFT and TOP are laid out vertically along height, and RIGHT
     * and BOTTOM horizontally along width, both in drawLabelAt and in computeTicks.
     */
    static final int TOP = 1;
    static final int RIGHT = 2;
    static final int BOTTOM = 3;
    static final int LEFT = 4;

    private final int side;
    private final boolean fixedBounds;
    private final boolean drawEndLabels;
    private final int labelSide;
    final Font font;
    private final Color gridColor;
    private final Color tickColor;
    private final boolean dashed;

    int width, height;

    /**
     * Raw range last accepted by setRange; min and max below hold the tick-snapped range that
     * computeTicks derives from it.
     */
    double dataMin, dataMax;

    double min = -1.0, max = 1.0;

    private double tickStep = 1.0;
    
    private static final BasicStroke SOLID_STROKE = new BasicStroke();
    /**
     * One-pixel stroke that alternates 4 units drawn with 3 units blank.
     */
    private static final BasicStroke DASHED_STROKE = new BasicStroke(1.0f,
        BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f, new float[] { 4.0f, 3.0f },
        0.0f);

    /**
     * English symbols keep '.' as the decimal separator whatever the default locale is.
     */
    private static final DecimalFormatSymbols ENGLISH_SYMBOLS =
        new DecimalFormatSymbols(Locale.ENGLISH);

    private DecimalFormat format;

    private static final double LN_10 = Math.log(10.0);

    Axis(int side, boolean fixedBounds, boolean drawEndLabels, int labelSide,
         Font font, Color gridColor, Color tickColor, boolean dashed) {
        this.side = side;
        this.fixedBounds = fixedBounds;
        // End labels need fixed bounds, because they print the exact dataMin and dataMax.
        this.drawEndLabels = drawEndLabels && fixedBounds;
        this.labelSide = labelSide;
        this.font = font;
        // Only RGB is kept and alpha is forced to 100 of 255, so grid lines are translucent.
        this.gridColor = (gridColor == null) ? null :
            new Color(gridColor.getRed(), gridColor.getGreen(), gridColor.getBlue(), 100);
        this.tickColor = tickColor;
        this.dashed = dashed;

        reset();
    }

    /**
     * Restores the default -1..1 range with a unit step. Because dataMin and dataMax become 0, a
     * later setRange(0, 0) counts as unchanged and skips computeTicks.
     */
    synchronized void reset() {
        dataMin = 0.0;
        dataMax = 0.0;
        min = -1.0; max = 1.0;
        tickStep = 1.0;
    }

    final synchronized void setRange(double min, double max) {
        // Comparisons with NaN are false, so NaN, infinite bounds and min > max all fall into
        // reset.
        if (!((Double.NEGATIVE_INFINITY < min) && (min <= max) &&
                (max < Double.POSITIVE_INFINITY))) {
            reset();
            return;
        }

        // Unchanged range: the current ticks are still valid, so recomputation is skipped.
        if ((min == dataMin) && (max == dataMax)) return;
        dataMin = min; dataMax = max;
        computeTicks();
    }

    final synchronized void setSize(int width, int height) {
        if ((width == this.width) && (height == this.height)) return;
        this.width = width; this.height = height;
        computeTicks();
    }

    /**
     * With fixed bounds the visible extremes are the data values themselves, not the snapped tick
     * range.
     */
    final double getMin() {
        return fixedBounds ? dataMin : min;
    }

    final double getMax() {
        return fixedBounds ? dataMax : max;
    }

    /**
     * A null format leaves labels to Utilities.format.
     */
    final void setFormat(String format) {
        this.format = new DecimalFormat(format, ENGLISH_SYMBOLS);
    }

    synchronized void draw(Graphics2D graphics) {
        // Nothing is drawn at zero size or, with fixed bounds, for an empty range.
        if (!((width > 0) && (height > 0) &&
                (!fixedBounds || (dataMin < dataMax) && (min <= max)))) return;

        applyStyle(graphics);

        FontMetrics metrics = graphics.getFontMetrics();
        int fontAscent = metrics.getAscent();

        // The pixel fraction of a value is (value - lowValue) / valueRange.
        double lowValue = fixedBounds ? dataMin : min;
        double valueRange = fixedBounds ? (dataMax - dataMin) : (max - min);

        // Pixel window for ordinary tick labels; any label whose extent crosses it is skipped,
        // keeping it clear of the end labels. It starts unbounded.
        int lowPosition = Integer.MIN_VALUE, highPosition = Integer.MAX_VALUE;
        if (drawEndLabels) {
            String lowLabel = (format == null) ? Utilities.format(dataMin) :
                format.format(dataMin);
            int labelWidth = metrics.stringWidth(lowLabel);
            // The low end label goes at fraction 0 and gets no grid line, because null is passed
            // as the colour.
            drawLabelAt(graphics, 0.0, lowLabel, labelWidth, fontAscent, lowPosition,
                highPosition, null);
            // Reserves half the label's extent at the end where fraction 0 landed. Example: BOTTOM
            // with a 40 px label gives lowPosition 20, so a 30 px label at x=30 (left edge 15) is
            // skipped.
            switch (side) {
                case Axis.TOP:
                    lowPosition = fontAscent / 2;
                    break;
                case Axis.RIGHT:
                    highPosition = width - labelWidth / 2;
                    break;
                case Axis.BOTTOM:
                    lowPosition = labelWidth / 2;
                    break;
                case Axis.LEFT:
                    highPosition = height - fontAscent / 2;
                    break;
            }

            String highLabel = (format == null) ? Utilities.format(dataMax) :
                format.format(dataMax);
            labelWidth = metrics.stringWidth(highLabel);
            drawLabelAt(graphics, 1.0, highLabel, labelWidth, fontAscent, lowPosition,
                highPosition, null);
            // Fraction 1 lands at the opposite end, so the reserved bound there is the other one.
            switch (side) {
                case Axis.TOP:
                    highPosition = height - fontAscent / 2;
                    break;
                case Axis.RIGHT:
                    lowPosition = labelWidth / 2;
                    break;
                case Axis.BOTTOM:
                    highPosition = width - labelWidth / 2;
                    break;
                case Axis.LEFT:
                    lowPosition = fontAscent / 2;
                    break;
            }
        }

        // rint absorbs floating error in the division. Example: min 0, max 10 and step 2 give 6
        // labels: 0, 2 and so on up to 10.
        int labelCount = (int) Math.rint((max - min) / tickStep) + 1;
        for (int index = 0; index < labelCount; index++) {
            double value = min + index * tickStep;
            double position = (value - lowValue) / valueRange;
            String label = (format == null) ? Utilities.format(value) : format.format(value);
            drawLabelAt(graphics, position, label, metrics.stringWidth(label), fontAscent,
                lowPosition, highPosition, gridColor);
        }
    }

    /**
     * Drawing colours are set later in drawLabelAt, per line.
     */
    final void applyStyle(Graphics2D graphics) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setFont(font);
        graphics.setStroke(dashed ? DASHED_STROKE : SOLID_STROKE);
    }

    /**
     * Draws one label with no overlap window and with the grid line.
     */
    final void drawLabel(Graphics2D graphics, double position, String text,
                         int width, int ascent) {
        drawLabelAt(graphics, position, text, width, ascent, Integer.MIN_VALUE,
            Integer.MAX_VALUE, gridColor);
    }

    /**
     * Turns a 0..1 fraction into a pixel and draws the grid line, tick and text there. LEFT and
     * RIGHT first flip the fraction and then fall through into TOP and BOTTOM. So LEFT values grow
     * upward, and on RIGHT fraction 0 sits at x = width.
     */
    private void drawLabelAt(Graphics2D graphics, double position, String text,
                             int width, int ascent, int lowPosition, int highPosition,
                             Color gridColor) {
        switch (side) {
            case LEFT:
                position = 1.0 - position;
            case Axis.TOP:
                // Example: LEFT, position 0.25 and height 200 flip to 0.75, which gives y = 150.
                int y = (int) (position * this.height);
                int yOffset = ascent / 2;
                // The overlap test runs only when a tick colour exists; without one, only the grid
                // line is drawn, and it is never skipped.
                if ((tickColor != null) && ((y - yOffset < lowPosition) ||
                        (y + yOffset > highPosition)))
                    return;
                if (gridColor != null) {
                    graphics.setColor(gridColor);
                    graphics.drawLine(0, y, this.width, y);
                }
                if (tickColor != null) {
                    graphics.setColor(tickColor);
                    // label side 1 puts labels before the axis, any other after it
                    if (labelSide == 1) {
                        graphics.drawLine(-4, y, 0, y);
                        graphics.drawString(text, -width - 8, y + yOffset);
                    } else {
                        graphics.drawLine(this.width, y, this.width + 4, y);
                        graphics.drawString(text, this.width + 8, y + yOffset);
                    }
                }
                break;

            case Axis.RIGHT:
                position = 1.0 - position;
            case Axis.BOTTOM:
                int x = (int) (position * this.width);
                // Half the label width centres the text on x, with a 2 px nudge.
                int xOffset = width / 2;
                if ((tickColor != null) && ((x - xOffset < lowPosition) ||
                        (x + xOffset > highPosition)))
                    return;
                if (gridColor != null) {
                    graphics.setColor(gridColor);
                    graphics.drawLine(x, 0, x, this.height);
                }
                if (tickColor != null) {
                    graphics.setColor(tickColor);
                    if (labelSide == 1) {
                        // labelSide 1 puts ticks and text below the bottom edge, with the baseline
                        // one ascent under an 8 px gap. Otherwise they go above the top edge with
                        // the baseline at -8.
                        graphics.drawLine(x, this.height, x, this.height + 4);
                        graphics.drawString(text, x - xOffset + 2, this.height + 8 + ascent);
                    } else {
                        graphics.drawLine(x, 0, x, -4);
                        graphics.drawString(text, x - xOffset + 2, -8);
                    }
                }
                break;
        }
    }

    /**
     * Picks a round tick step and snaps min and max to it. Example: data 0..7 on BOTTOM at width
     * 450 gives 10 slots and a minimumStep of 0.7. The exponential step is 1, and the ladder tries
     * 0.2 and 0.5 before choosing 1, so min is 0 and max is 7.
     */
    void computeTicks() {
        min = dataMin; max = dataMax;
        // A fixed range of zero width stays degenerate, and draw then skips it. A free one is
        // widened by 1 each way.
        if (min == max) {
            if (fixedBounds) return;
            min -= 1.0; max += 1.0;
        }

        int length =
            ((side == Axis.LEFT) || (side == Axis.TOP)) ? height : width;

        // Minimum pixel spacing between ticks: 25 for vertical axes and 45 for horizontal ones.
        int minimumFarApart = ((side == Axis.LEFT) || (side == Axis.TOP)) ? 25 : 45;

        // If length is under the spacing, the integer division gives 0, minimumStep becomes
        // infinite, and the ladder ends at 5 times exponentialStep.
        double minimumStep = (max - min) / (length / minimumFarApart);

        // This is a power of ten one decade below the ceiling of the span's decade; for example, a
        // span of 7 gives 1 and a span of 70 gives 10.
        double exponentialStep = Math.pow(10.0, Math.ceil(Math.log(max - min) / LN_10) - 1);
        tickStep = exponentialStep / 5;
        // Tries 1/5, 1/2, 1, 2 and then 5 times exponentialStep, keeping the first step at least
        // minimumStep.
        if (tickStep < minimumStep) {
            tickStep = exponentialStep / 2;
            if (tickStep < minimumStep) {
                tickStep = exponentialStep;
                if (tickStep < minimumStep) {
                    tickStep = 2 * exponentialStep;
                    if (tickStep < minimumStep) {
                        tickStep = 5 * exponentialStep;
                    }
                }
            }
        }

		// Fixed bounds snap inward so every tick lies within the data; otherwise they snap outward
		// so the data lies within the ticks.
		if (fixedBounds) {
			min = Math.ceil(min / tickStep) * tickStep;
			max = Math.floor(max / tickStep) * tickStep;
		} else {
			min = Math.floor(min / tickStep) * tickStep;
            max = Math.ceil(max / tickStep) * tickStep;
		}
    }
}
