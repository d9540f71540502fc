/*
 * Draws a date-labelled horizontal axis that turns model time values into calendar dates and puts
 * ticks on calendar boundaries instead of decimal steps. toMillis and toAxisValue convert between
 * model time and milliseconds through the presentable's engine or, after setContext, a reference
 * date and time-unit length. computeTicks picks a TimeStep from the ascending STEPS ladder that is
 * coarse enough for labels to fit and no finer than the smallest field the date pattern shows. It
 * then aligns the start to that step, counts whole steps to the end, and stores startMillis,
 * endMillis, stepCount and the snapped min and max. draw replays the same calendar walk from
 * startMillis.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Localization;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static java.util.Calendar.DATE;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

final class DateAxis extends Axis {

    private static final long serialVersionUID = -1739132767978788929L;

    /**
     * A calendar field plus an amount. Two steps are equal when both match, and they are ordered
     * by their approximate length in milliseconds.
     */
    static final class TimeStep implements Serializable, Comparable<TimeStep> {

        private static final long serialVersionUID = -1813737683392564175L;
        private final int field;
        private final int amount;

        TimeStep(int field, int amount) {
            this.field = field;
            this.amount = amount;
        }

        /**
         * Month and year use their longest possible lengths of 31 and 366 days. MILLISECOND and
         * any unknown field return the amount unchanged.
         */
        final long toMillis() {
            switch (field) {
                case YEAR:
                    return MILLIS_PER_YEAR * amount;
                case MONTH:
                    return MILLIS_PER_MONTH * amount;
                case DATE:
                    return MILLIS_PER_DAY * amount;
                case HOUR_OF_DAY:
                    return MILLIS_PER_HOUR * amount;
                case MINUTE:
                    return MILLIS_PER_MINUTE * amount;
                case SECOND:
                    return MILLIS_PER_SECOND * amount;
                default:
                    return amount;
            }
        }

        final void advance(Calendar calendar) {
            calendar.add(field, amount);
        }

        final void retreat(Calendar calendar) {
            calendar.add(field, -amount);
        }

        /**
         * The first switch falls through and zeroes every field smaller than this step's field;
         * YEAR, for example, clears everything from month down to millisecond. The second switch
         * floors the step's own field to a multiple of amount. Example: a 6-hour step at 14:37
         * becomes 14:00, then 12:00.
         */
        final void alignTo(Calendar calendar) {
            switch (field) {
                case YEAR:
                    calendar.set(Calendar.MONTH, 0);
                case MONTH:
                    calendar.set(Calendar.DATE, 1);
                case DATE:
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                case HOUR_OF_DAY:
                    calendar.set(Calendar.MINUTE, 0);
                case MINUTE:
                    calendar.set(Calendar.SECOND, 0);
                case SECOND:
                    calendar.set(Calendar.MILLISECOND, 0);
                    break;
            }

            switch (field) {
                case YEAR:
                    calendar.set(Calendar.YEAR,
                        floorToCount(calendar.get(Calendar.YEAR)));
                    break;
                case MONTH:
                    calendar.set(Calendar.MONTH,
                        EngineSupport.MONTH_BY_INDEX[floorToCount(EngineSupport.monthIndex(calendar.get(Calendar.MONTH)))]
                    );
                    break;
                case DATE:
                    calendar.set(Calendar.DATE,
                        floorToCount(calendar.get(Calendar.DATE) - 1) + 1
                    );
                    break;
                case HOUR_OF_DAY:
                    calendar.set(Calendar.HOUR_OF_DAY,
                        floorToCount(calendar.get(Calendar.HOUR_OF_DAY))
                    );
                    break;
                case MINUTE:
                    calendar.set(Calendar.MINUTE,
                        floorToCount(calendar.get(Calendar.MINUTE))
                    );
                    break;
                case SECOND:
                    calendar.set(Calendar.SECOND,
                        floorToCount(calendar.get(Calendar.SECOND))
                    );
                    break;
                case MILLISECOND:
                    calendar.set(Calendar.MILLISECOND,
                        floorToCount(calendar.get(Calendar.MILLISECOND))
                    );
                    break;
            }
        }

        /**
         * Math.floor rounds negative values downward, so -3 with amount 5 gives -5.
         */
        private int floorToCount(int value) {
            return ((int) Math.floor((double) value / amount)) * amount;
        }

        @Override
        public final int hashCode() {
            // Built from the same two fields that equals compares.
            return ((31 + amount) * 31) + field;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TimeStep other = (TimeStep) obj;
            if (amount != other.amount)
                return false;
            if (field != other.field)
                return false;
            return true;
        }

        @Override
        public final int compareTo(TimeStep obj) {
            // Arrays.binarySearch in computeTicks depends on this ordering.
            return Double.compare(toMillis(), obj.toMillis());
        }

        /**
         * A deserialized step is swapped for the equal STEPS instance when there is one.
         */
        protected final Object readResolve() throws ObjectStreamException {
            for (TimeStep step : STEPS) {
                if (step.equals(this)) return step;
            }
            return this;
        }
    }

    private static final long MILLIS_PER_SECOND = 1000L;

    private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;

    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    /**
     * A 31-day month and a 366-day year are upper bounds, not calendar-accurate lengths.
     */
    private static final long MILLIS_PER_MONTH = 31 * MILLIS_PER_DAY;

    private static final long MILLIS_PER_YEAR = 366 * MILLIS_PER_DAY;

    private static final TimeStep MILLISECOND_STEP = new TimeStep(MILLISECOND, 1);
    private static final TimeStep SECOND_STEP = new TimeStep(SECOND, 1);
    private static final TimeStep MINUTE_STEP = new TimeStep(MINUTE, 1);
    private static final TimeStep HOUR_STEP = new TimeStep(HOUR_OF_DAY, 1);
    private static final TimeStep DAY_STEP = new TimeStep(DATE, 1);
    private static final TimeStep MONTH_STEP = new TimeStep(MONTH, 1);
    private static final TimeStep YEAR_STEP = new TimeStep(YEAR, 1);

    /**
     * Must stay in ascending toMillis order, because computeTicks uses binarySearch on it. From 1
     * ms up, each entry is longer than the one before.
     */
    static final TimeStep[] STEPS =
        new TimeStep[] {
            MILLISECOND_STEP,
            new TimeStep(MILLISECOND, 5),
            new TimeStep(MILLISECOND, 10),
            new TimeStep(MILLISECOND, 50),
            new TimeStep(MILLISECOND, 100),
            new TimeStep(MILLISECOND, 500),
            SECOND_STEP,
            new TimeStep(SECOND, 5),
            new TimeStep(SECOND, 10),
            new TimeStep(SECOND, 15),
            new TimeStep(SECOND, 30),
            MINUTE_STEP,
            new TimeStep(MINUTE, 5),
            new TimeStep(MINUTE, 10),
            new TimeStep(MINUTE, 15),
            new TimeStep(MINUTE, 30),
            HOUR_STEP,
            new TimeStep(HOUR_OF_DAY, 3),
            new TimeStep(HOUR_OF_DAY, 6),
            new TimeStep(HOUR_OF_DAY, 12),
            DAY_STEP,
            new TimeStep(DATE, 2),
            new TimeStep(DATE, 5),
            new TimeStep(DATE, 10),
            new TimeStep(DATE, 15),
            MONTH_STEP,
            new TimeStep(MONTH, 2),
            new TimeStep(MONTH, 3),
            new TimeStep(MONTH, 6),
            YEAR_STEP,
            new TimeStep(YEAR, 5)
        };

    /**
     * Not serialized, so after deserialization it is null until setPresentable supplies one.
     */
    private transient Presentable presentable;
    
    private final SimpleDateFormat dateFormat;

    private transient Calendar calendar =
        Calendar.getInstance(Localization.DEFAULT_LOCALE);

    /**
     * The finest step the date pattern can display; ticks never go below it.
     */
    private final TimeStep minStep;

    /**
     * Tick-aligned range from computeTicks; draw walks from startMillis to endMillis by step.
     */
    private long startMillis;

    private long endMillis;

    /**
     * Whole steps between startMillis and endMillis; draw uses it to share out label width.
     */
    private int stepCount;

    private TimeStep step;

    /**
     * Set by setContext. While it is null, conversions go through the presentable's engine.
     */
    private transient Date referenceDate;

    private transient long timeUnitMillis;

    DateAxis(Presentable presentable, int labelSide, Font font, Color gridColor,
             Color tickColor, boolean dashed, String format) {
        // Always a bottom axis with fixed bounds, no end labels and a dashed stroke.
        super(Axis.BOTTOM, true, false, labelSide, font, gridColor, tickColor, true);

        this.presentable = presentable;
        
        this.step = (presentable != null) ? unitStep() : DAY_STEP;
        this.dateFormat = new SimpleDateFormat(format, Localization.getLocale());

        // Checks pattern letters from the finest field upward, and the first hit wins. Example:
        // "dd.MM HH:mm" has no 'S' or 's' but has 'm', so it gets MINUTE_STEP.
        if (format.indexOf('S') >= 0) {
            minStep = MILLISECOND_STEP;
        } else if (format.indexOf('s') >= 0) {
            minStep = SECOND_STEP;
        } else if (format.indexOf('m') >= 0) {
            minStep = MINUTE_STEP;
        } else if ((format.indexOf('H') >= 0) || (format.indexOf('k') >= 0) ||
                   (format.indexOf('K') >= 0) || (format.indexOf('h') >= 0) ||
                   (format.indexOf('a') >= 0)) {
            minStep = HOUR_STEP;
        } else if ((format.indexOf('d') >= 0) || (format.indexOf('D') >= 0) ||
                   (format.indexOf('F') >= 0) || (format.indexOf('E') >= 0)) {
            minStep = DAY_STEP;
        } else if ((format.indexOf('M') >= 0) || (format.indexOf('w') >= 0) ||
                   (format.indexOf('W') >= 0)) {
            minStep = MONTH_STEP;
        } else {
            minStep = YEAR_STEP;
        }
        
        // Axis's constructor already ran this override before presentable was set, so it took the
        // fallback values. Calling it again converts 0..1 through the engine.
        reset();
    }

    @Override
    final synchronized void draw(Graphics2D graphics) {
        if (!((width > 0) && (height > 0) && (dataMin < dataMax) &&
                (min <= max)))
            return;

        applyStyle(graphics);

        FontMetrics metrics = graphics.getFontMetrics();
        int fontAscent = metrics.getAscent();

        calendar.setTimeInMillis(startMillis);

        // Each label gets width / stepCount pixels; with no steps, width is unlimited.
        int maxLabelWidth = (stepCount > 0) ? (width / stepCount) : Integer.MAX_VALUE;

        while (calendar.getTimeInMillis() <= endMillis) {
            double fraction;
            // Position comes from elapsed milliseconds, so calendar steps of uneven length, such
            // as months, still land proportionally.
            if (endMillis != startMillis)
                fraction = (double) (calendar.getTimeInMillis() - startMillis) /
                           (endMillis - startMillis);
            else
                fraction = 0.0;

            // The fraction is mapped into the snapped min..max and then into the data range, so
            // ticks fall inside the axis.
            double value = min + fraction * (max - min);
            double position = (value - dataMin) / (dataMax - dataMin);

            String formattedValue = dateFormat.format(calendar.getTime());
            int labelWidth;
            // Strips trailing characters until the label fits or is empty; labelWidth ends up
            // holding the width of the final string.
            while (((labelWidth = metrics.stringWidth(formattedValue)) > maxLabelWidth) &&
                    (formattedValue.length() > 0))
                formattedValue =
                    formattedValue.substring(0, formattedValue.length() - 1);
            drawLabel(graphics, position, formattedValue, labelWidth, fontAscent);

            step.advance(calendar);
        }
    }

    @Override
    final synchronized void reset() {
        super.reset();

        // Default range is model time 0..1, converted to milliseconds when a presentable exists.
        min = 0.0;
        max = 1.0;

        startMillis = (presentable != null) ? (toMillis(min)) : 0L;
        endMillis = (presentable != null) ? (toMillis(max)) : 1L;
        step = (presentable != null) ? (unitStep()) : DAY_STEP;
        stepCount = 1;
    }

    @Override
    final void computeTicks() {
    	// With neither an engine nor a reference date there is no way to convert, so the previous
    	// ticks are kept.
    	if (presentable == null && referenceDate == null)
    		return;
    	
        // A local calendar, separate from the one that draw walks.
        Calendar calendar = Calendar.getInstance(Localization.DEFAULT_LOCALE);

        long rangeStartMillis = toMillis(dataMin), rangeEndMillis = toMillis(dataMax);
        // Setting max below min makes draw's min <= max guard fail, so nothing is drawn.
        if (rangeStartMillis == rangeEndMillis) {
            min = dataMin; max = min - 1;
            return;
        }
        
        Rectangle2D extent = font.getStringBounds(dateFormat.format(new Date(rangeStartMillis)),
            PresentationSupport.fontRenderContext.get());
        // Label slot width is the start date's text width rounded up to 5 px, plus 10. Example:
        // 63.2 px gives 65 + 10 = 75.
        int labelSpace = (int) Math.ceil(extent.getWidth() / 5.0) * 5 + 10;
        
        // The target step splits the span over the labels that fit, minus one (at least one), and
        // is never below minStep. Example: width 600 and a 75 px slot give 7 gaps, so a 7-day span
        // targets 1 day.
        long bestLabelStepMillis = Math.max(
            (long) Math.ceil((double) (rangeEndMillis - rangeStartMillis) /
                Math.max(width / labelSpace - 1, 1)),
            minStep.toMillis()
        );

        // The starting guess comes from the span's magnitude; stepForSpan returns only STEPS
        // entries, so the search below finds it.
        TimeStep bestStep = stepForSpan(rangeStartMillis, rangeEndMillis), previousBestStep = null;

        int index = Arrays.binarySearch(STEPS, bestStep);
        if (index < 0) throw new IllegalStateException();

        // The guess is too coarse: it steps down while the next finer entry still meets the
        // target, ending at the smallest step not below it.
        if (bestStep.toMillis() > bestLabelStepMillis) {
            for (; index > 0; index--) {
                if (STEPS[index - 1].toMillis() < bestLabelStepMillis) break;
            }
            bestStep = STEPS[index];
        } else {
            while (true) {
                if (bestStep.toMillis() >= bestLabelStepMillis) break;

                previousBestStep = bestStep;
                // A year step built past the ladder is not in STEPS, so the insertion point
                // becomes the next index.
                if ((index = Arrays.binarySearch(STEPS, previousBestStep)) < 0)
                    index = -index - 1;
                else
                    index++;
                if (index == STEPS.length) {
                    // Only years can grow past the end of the ladder.
                    if (previousBestStep.field != YEAR)
                        throw new IllegalStateException(
                            new EncodedStrings(new long[] { -7151412723557080228L, -229865013221464029L, 8306739486443895355L, -27259339075969750L, -9181763557972076044L, -3011478616506471058L, 8800027237569870979L, -7869524621521271210L, -3157698990307061584L, 7925524658580201171L, 1735374418878145976L, 4345189885124556993L, 2285167754573260883L, -5047543214862311643L }).toString());

                    // Power-of-ten amounts are multiplied by 5, others are doubled, giving 5, 10,
                    // 50, 100, 500 years and so on.
                    double amount = Math.log10(previousBestStep.amount);
                    long next = (Math.abs(amount - Math.round(amount)) < 0.001) ?
                        (previousBestStep.amount * 5L) : ((long) previousBestStep.amount << 1);
                    if ((next > Integer.MAX_VALUE) || (next > 291672107L))
                        throw new IllegalStateException(
                            new EncodedStrings(new long[] { 6672234715109625880L, -6619626301246004345L, -4699467568435296525L, -4442563690160351833L, 2585766085625358769L, 7883115222946838234L, -1819812762992033018L, 5050349300684483560L, 8065644596931058153L, 6799555184038610493L, 7394876704822820695L }).toString());

                    bestStep = new TimeStep(YEAR, (int) next);
                } else
                    bestStep = STEPS[index];
            }
        }

        // Aligns to the step, then advances until not before the range start, so the first tick is
        // the first boundary at or after it.
        calendar.setTimeInMillis(rangeStartMillis);
        bestStep.alignTo(calendar);
        while (calendar.getTimeInMillis() < rangeStartMillis) {
            bestStep.advance(calendar);
            rangeStartMillis = calendar.getTimeInMillis();
        }
        
        // Counts steps until the end is reached or passed, then backs off one on overshoot.
        // Example: start 00:00, end 10:30 and hourly steps give 11 steps to 11:00, then a retreat
        // to 10 steps ending at 10:00. If no boundary lies inside the range, the count becomes -1
        // and the end falls before the start.
        int stepCount = 0;
        while (calendar.getTimeInMillis() < rangeEndMillis) {
            bestStep.advance(calendar);
            stepCount++;
        }
        if (calendar.getTimeInMillis() > rangeEndMillis) {
            bestStep.retreat(calendar);
            stepCount--;
        }
        rangeEndMillis = calendar.getTimeInMillis();

        step = bestStep;
        startMillis = rangeStartMillis;
        min = toAxisValue(rangeStartMillis);
        endMillis = rangeEndMillis;
        max = toAxisValue(rangeEndMillis);
        this.stepCount = stepCount;
    }
    
    /**
     * Compares half the span with unit lengths, so a 3-hour span (half is 1.5 h) gets HOUR_STEP.
     * The result is then raised to minStep if it is finer.
     */
    private TimeStep stepForSpan(long start, long end) {
		long value = (long) Math.ceil((end - start) / 2.0);
		
        TimeStep result;
        if (value > MILLIS_PER_YEAR) {
            result = YEAR_STEP;
        } else if (value > MILLIS_PER_MONTH) {
            result = MONTH_STEP;
        } else if (value > MILLIS_PER_DAY) {
            result = DAY_STEP;
        } else if (value > MILLIS_PER_HOUR) {
            result = HOUR_STEP;
        } else if (value > MILLIS_PER_MINUTE) {
            result = MINUTE_STEP;
        } else if (value > MILLIS_PER_SECOND) {
            result = SECOND_STEP;
        } else {
            result = MILLISECOND_STEP;
        }

        if (result.compareTo(minStep) < 0)
            result = minStep;
        return result;
	}

	/**
	 * Switches conversions to the given reference date and unit length, then recomputes ticks.
	 */
	final void setContext(Date referenceDate, long timeUnitMillis) {
    	this.referenceDate = referenceDate;
    	this.timeUnitMillis = timeUnitMillis;
    	computeTicks();
    }
        
    /**
     * Maps a time-unit length to a step; 604800000 maps to a 7-day DATE step, and unmatched
     * lengths fall back to one day.
     */
    private TimeStep unitStep() {
    	long size;
    	if (referenceDate == null) {
    		size = presentable.getEngine().getTimeUnit();
    	} else {
    		size = timeUnitMillis;
    	}
    	
        int field, amount;
        if (size == MILLIS_PER_HOUR) {
            field = HOUR_OF_DAY;
            amount = 1;
        } else if (size == MILLIS_PER_MINUTE) {
            field = MINUTE;
            amount = 1;
        } else if (size == MILLIS_PER_SECOND) {
            field = SECOND;
            amount = 1;
        } else if (size == MILLIS_PER_DAY) {
            field = DATE;
            amount = 1;
        } else if (size == 604800000L) {
            field = DATE;
            amount = 7;
        } else if (size == 1) {
            field = MILLISECOND;
            amount = 1;
        } else {
            field = DATE;
            amount = 1;
        }

        return new TimeStep(field, amount);
    }

    private long toMillis(double time) {
    	if (referenceDate == null) {
    		return presentable.getEngine().timeToDate(time).getTime();
    	}
    	return EngineSupport.timeToDate(time, referenceDate, timeUnitMillis).getTime();
    }

    private double toAxisValue(long millis) {
        Date d = new Date(millis);
        if (referenceDate == null) {
        	return presentable.getEngine().dateToTime(d);
        }
        return EngineSupport.dateToTime(d, referenceDate, timeUnitMillis);
    }

    /**
     * The calendar is transient, so it is rebuilt here.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        calendar = Calendar.getInstance(Localization.DEFAULT_LOCALE);
    }
    
    final void setPresentable(Object presentable) {
    	// Anything that is not a Presentable, null included, leaves the current one unchanged.
    	if (presentable instanceof Presentable) {
    		this.presentable = (Presentable) presentable;
    	}
    }
}
