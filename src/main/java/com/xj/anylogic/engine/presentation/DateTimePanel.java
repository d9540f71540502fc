/*
 * Builds a horizontal row of controls from the initial date: a day text field, a month spinner, a
 * year spinner and a time spinner, with day and month ordered by the locale. Each control is
 * created lazily by its getter on first call and reused afterwards. Edits, key events and focus
 * loss in the controls all call readDate. readDate combines the year, month, hour and minute from
 * the spinners with the typed day, marks the day field valid or invalid, and returns the date or
 * null. Key listeners added to the panel are forwarded to the inner text fields, and focus queries
 * and requests are routed to the controls.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Localization;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel with day, month, year, and time controls for editing dates
 */
class DateTimePanel extends JPanel implements ActionListener, FocusListener, KeyListener, ChangeListener
{
	/**
	 * Defines custom serialization.
	 */
	private static final long serialVersionUID = -2423074117893878829L;

	/**
	 * Locale used to determine date- and number formats, e.g. what field is first in a date
	 */
    private final Locale locale;

    /**
     * The date initially shown
     */
	private final Date initialDate;
	
	/**
	 * The earliest date that may be proposed, or null
	 */
	private final Date earliestDate;
	
	/**
	 * Each control stays null until its getter first runs, so code must use the getters rather
	 * than these fields.
	 */
	private JTextField dayField;
	private JSpinner monthSpinner;
	private JSpinner yearSpinner;
	private JSpinner timeSpinner;

	/**
	 * The constructor fixes the clamped initial date before any getter runs, because every getter
	 * seeds its control from initialDate.
	 */
	DateTimePanel(Locale locale, Date initialDate, Date earliestDate)
	{
		this.locale = locale; 
		
		// Example: with initial 3 March and earliest 10 March, every control starts from 10 March.
		if (earliestDate != null && initialDate.before(earliestDate))
			// Never show a date before the earliest one
			initialDate = earliestDate;
			
    	// initialDate is reassigned before being stored, so every control below starts from the
    	// adjusted date.
    	this.initialDate = initialDate;
    	this.earliestDate = earliestDate;

    	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		// Locales whose long date format begins with the month name get the month spinner first,
		// then the day field.
		if (isMonthFirst(locale))
		{
	    	this.add(getMonthSpinner());
	    	this.add(getDayField());
		}
		else
		{
	    	this.add(getDayField());
	    	this.add(getMonthSpinner());
		}

		add(getYearSpinner());
		add(getTimeSpinner());
        ComponentEnabler.setValid(this, true);
	}

	// Controls

	private JTextField getDayField()
	{
		if (this.dayField == null)
		{
	    	// Only the day of month is taken from initialDate; the field is three columns wide and
	    	// holds plain text, so readDate validates it later.
	    	Calendar cal = Calendar.getInstance(Localization.DEFAULT_LOCALE);
	    	cal.setTime(initialDate);
	    	
	    	int day = cal.get(Calendar.DATE);
	    	
			this.dayField = new JTextField(String.valueOf(day), 3);
        	addListeners(dayField);
		}
		
		return this.dayField;
	}
	
	private JSpinner getMonthSpinner()
	{
		if (this.monthSpinner == null)
		{
	    	Calendar cal = Calendar.getInstance(Localization.DEFAULT_LOCALE);
	    	cal.setTime(initialDate);

	    	SpinnerDateModel model = new SpinnerDateModel();
	    	model.setCalendarField(Calendar.MONTH);
	    	
			this.monthSpinner = new JSpinner(model);

			// The "MMM" editor shows the abbreviated month name; the spinner steps by month
			// because of the MONTH calendar field.
			JSpinner.DateEditor options = new JSpinner.DateEditor(this.monthSpinner, "MMM");  
        	this.monthSpinner.setEditor(options);

			// Determine the max width
			Dimension maxSize = new Dimension();
			// Each month in EngineSupport.MONTH_BY_INDEX is shown in turn and the largest
			// preferred size kept, so the spinner's width does not change when a shorter or longer
			// name is displayed.
			for (int month : EngineSupport.MONTH_BY_INDEX)
			{
		    	cal.set(Calendar.MONTH, month);
				monthSpinner.setValue(cal.getTime());
				Dimension size = monthSpinner.getPreferredSize();
				if (size != null)
				{
					maxSize.width = Math.max(maxSize.width, size.width);
					maxSize.height = Math.max(maxSize.height, size.height);
				}
			}

			if (maxSize.width > 0 && maxSize.height > 0)
				monthSpinner.setPreferredSize(maxSize);
			
	    	// After measuring, the value is reset to day 1 of the initial month; readDate only
	    	// reads the MONTH field from it.
	    	cal.setTime(initialDate);
	    	EngineSupport.clearTimeOfDay(cal);
	    	cal.set(Calendar.DAY_OF_MONTH, 1);
	    	
	        this.monthSpinner.setValue(cal.getTime());

	        if (options.getTextField() != null)
	        	addListeners(options.getTextField());

	        monthSpinner.addChangeListener(this);
	        monthSpinner.addFocusListener(this);
	        monthSpinner.addKeyListener(this);
		}

		return this.monthSpinner;
	}

	private JSpinner getYearSpinner()
	{
		if (this.yearSpinner == null)
		{
	    	SpinnerDateModel model = new SpinnerDateModel();

	    	// Both the lower bound and the value are moved to 1 January of their year, so stepping
	    	// by YEAR moves between whole years and cannot pass below the earliest year.
	    	Calendar cal = Calendar.getInstance(Localization.DEFAULT_LOCALE);

	    	// The year spinner cannot go below the year of earliestDate. No end is set, so later years
	    	// are unbounded.
	    	if (earliestDate != null)
	    	{
	    		// Limit the earliest year we may propose
		    	cal.setTime(earliestDate);
		    	EngineSupport.clearTimeOfDay(cal);
		    	cal.set(Calendar.DAY_OF_MONTH, 1);
		    	cal.set(Calendar.MONTH, 0);
	    		model.setStart(cal.getTime());
	    	}
	    	
	    	cal.setTime(initialDate);
	    	EngineSupport.clearTimeOfDay(cal);
	    	cal.set(Calendar.DAY_OF_MONTH, 1);
	    	cal.set(Calendar.MONTH, 0); // Always in January
	    	model.setValue(cal.getTime());
	    	model.setCalendarField(Calendar.YEAR);

			this.yearSpinner = new JSpinner(model);
        	JSpinner.DateEditor options = new JSpinner.DateEditor(yearSpinner, "yyyy");  
        	
        	if (options.getTextField() != null)
        		addListeners(options.getTextField());

        	this.yearSpinner.setEditor(options);
			
			this.yearSpinner.addChangeListener(this);
			this.yearSpinner.addFocusListener(this);
			this.yearSpinner.addKeyListener(this);
			}

		return this.yearSpinner;
	}

	private JSpinner getTimeSpinner()
	{
		if (this.timeSpinner == null)
		{
	    	SpinnerDateModel model = new SpinnerDateModel();

	    	Calendar cal = Calendar.getInstance(Localization.DEFAULT_LOCALE);
	    	cal.setTime(initialDate);
	    	int hour = cal.get(Calendar.HOUR_OF_DAY);
	    	int minute = cal.get(Calendar.MINUTE);

	    	// Hour and minute are moved onto the epoch day so the time spinner carries only a time
	    	// of day.
	    	cal.setTimeInMillis(0);
	    	EngineSupport.clearTimeOfDay(cal);
	    	cal.set(Calendar.HOUR_OF_DAY, hour); // Keep only hour and minute
	    	cal.set(Calendar.MINUTE, minute);
	    	
	        model.setValue(cal.getTime());
	        
	        // The range runs from the start of that day to one minute before the next day; for
	        // example, 14:35 lies between 00:00 and 23:59, and steps go by minute.
	        EngineSupport.clearTimeOfDay(cal);
	        model.setStart(cal.getTime());
	        
	        cal.add(Calendar.DATE, 1);
	        cal.add(Calendar.MINUTE, -1);
	        model.setEnd(cal.getTime());
	        model.setCalendarField(Calendar.MINUTE);

	        this.timeSpinner = new JSpinner(model);
	        
			// The 12-hour pattern is chosen when the locale's long time format shows 12 for a
			// cleared time of day.
			JSpinner.DateEditor options = new JSpinner.DateEditor(timeSpinner, 
					(isTwelveHour(locale) ? "hh:mm aa" : "HH:mm"));  
        	if (options.getTextField() != null)
        		addListeners(options.getTextField());
	        
        	timeSpinner.setEditor(options);
	        timeSpinner.addChangeListener(this);
	        timeSpinner.addFocusListener(this);
	        timeSpinner.addKeyListener(this);
		}
	        
		return this.timeSpinner;
	}
	
	/**
	 * A February date in the locale's long format is checked against the locale's name for
	 * February; if the output starts with that name, the month comes first.
	 */
	private static boolean isMonthFirst(Locale locale)
	{
		String test = null;
		String month = null;

		try
		{
			DateFormat dateFormat = DateFormat.getDateInstance(
    					DateFormat.LONG, locale); 

			Calendar cal = Calendar.getInstance(Localization.DEFAULT_LOCALE); // Any date will do
			EngineSupport.clearTimeOfDay(cal);
			cal.set(2002, 1, 11);
			test = dateFormat.format(cal.getTime());

			DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
			month = symbols.getMonths()[1]; // Second month
		}
		catch (Exception e)
		{
		}

		// If formatting fails before month is assigned, month stays null and the result is false.
		return month != null && test.startsWith(month);
	}

	private static boolean isTwelveHour(Locale locale)
	{
		String test = "";
		
		try
		{
			DateFormat dateFormat = DateFormat.getTimeInstance(
					DateFormat.LONG, locale); 

			Calendar cal = Calendar.getInstance(Localization.DEFAULT_LOCALE); // Any date will do
			EngineSupport.clearTimeOfDay(cal);
			test = dateFormat.format(cal.getTime());
		}
		catch (Exception e)
		{
		}
		
		// For a time at midnight, a 12-hour format prints 12 while a 24-hour format prints 00; on
		// failure test stays empty and the result is false.
		return test.contains("12");
	}

	/**
	 * Action, focus and key events from the field all lead back to readDate.
	 */
	private void addListeners(JTextField field)
	{
		field.addActionListener(this);
		field.addFocusListener(this);
		field.addKeyListener(this);
	}

	final void setEditable(boolean value)
	{
        ComponentEnabler.setValid(this, value);
	}

	// Controls interaction

	Date readDate()
	{
   		// Any exception while reading the spinners is caught below, so readDate returns null
   		// instead of throwing.
   		try
   		{
			Calendar cal = Calendar.getInstance(Localization.DEFAULT_LOCALE);

	    	cal.setTime((Date)getYearSpinner().getValue());
	    	int year = cal.get(Calendar.YEAR);

	    	cal.setTime((Date)getMonthSpinner().getValue());
	    	int month = cal.get(Calendar.MONTH);
   			
	    	// The time spinner's date supplies the hour and minute; seconds and milliseconds are
	    	// cleared, and year, month and day 1 are then set over it.
	    	cal.setTime((Date)getTimeSpinner().getValue());
	    	cal.set(Calendar.SECOND, 0); // Drop seconds
	    	cal.set(Calendar.MILLISECOND, 0);

	    	// Set year and month
	    	cal.set(year, month, 1); // Set day 1 here, to prevent date overflow for the planned day of month
	    	
	    	// Check that day of month is valid
			int day = -1;
	       	try
	    	{
				int tempDay = Integer.parseInt(getDayField().getText());
  				// The bounds come from the chosen year and month, so for April a typed 31 exceeds
  				// the maximum of 30 and leaves day at -1.
  				if (tempDay >= cal.getActualMinimum(Calendar.DAY_OF_MONTH)
  						&& tempDay <= cal.getActualMaximum(Calendar.DAY_OF_MONTH))
  					// Given days of month lies within proper range
  					day = tempDay;
	    	}
	    	catch (Exception e)
	    	{
	    	}

        	// The day field is marked invalid whenever the text is not a number or lies outside
        	// the month's range.
        	ComponentEnabler.setValid(getDayField(), day > 0);

	    	if (day <= 0)
	    		// Day of month cannot be resolved	    		
	    		return null;
	    	
	    	cal.set(Calendar.DATE, day);

	        return cal.getTime();
   		}
   		catch (Exception e)
   		{
   			return null;
   		}
	}
	
	@Override
	public void focusGained(FocusEvent e)
	{
	}

	/**
	 * The listeners discard readDate's result; calling it refreshes the day field's valid state.
	 */
	@Override
	public void focusLost(FocusEvent e)
	{
		readDate();
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		readDate();
	}

	/**
	 * Listeners go to the text fields of the day field and the year and time editors, not to the
	 * panel itself, so they receive keys typed inside those controls.
	 */
	@Override
	public synchronized void addKeyListener(KeyListener l)
	{
		getDayField().addKeyListener(l);
		
		JSpinner.DateEditor options = (JSpinner.DateEditor) getYearSpinner().getEditor(); 
		JTextField yearField = options.getTextField();
		if (yearField != null)
			yearField.addKeyListener(l);
		
		options = (JSpinner.DateEditor) getTimeSpinner().getEditor(); 
		JTextField timeField = options.getTextField();
		if (timeField != null)
			timeField.addKeyListener(l);
	}

	@Override
	public synchronized void removeKeyListener(KeyListener l)
	{
		getDayField().removeKeyListener(l);
		
		JSpinner.DateEditor options = (JSpinner.DateEditor) getYearSpinner().getEditor(); 
		JTextField yearField = options.getTextField();
		if (yearField != null)
			yearField.removeKeyListener(l);
		
		options = (JSpinner.DateEditor) getTimeSpinner().getEditor(); 
		JTextField timeField = options.getTextField();
		if (timeField != null)
			timeField.removeKeyListener(l);
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		readDate();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		readDate();
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		readDate();
	}
	
	/**
	 * Reports focus if the panel or any of its four controls owns it.
	 */
	@Override
	public boolean isFocusOwner()
	{
        if (super.isFocusOwner()
        		|| getDayField().isFocusOwner()
        		|| getMonthSpinner().isFocusOwner()
        		|| getTimeSpinner().isFocusOwner()
        		|| getYearSpinner().isFocusOwner())
        	return true;

        return false;
	}

	/**
	 * After the panel, focus is passed to the year spinner.
	 */
	@Override
	public void requestFocus()
	{
		super.requestFocus();
		getYearSpinner().requestFocus();
	}

}
