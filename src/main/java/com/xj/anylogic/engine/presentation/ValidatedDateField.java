package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;

import java.util.Date;
import java.util.Locale;

final class ValidatedDateField extends DateTimePanel {
	private static final long serialVersionUID = -7123391979879071707L;
	private RunTimePopupMenu popup;

	ValidatedDateField(RunTimePopupMenu popup, Locale locale, Date shownDate,
			Date earliestDate) {
		super (locale, shownDate, earliestDate);
		this.popup = popup;
	}

	/**
	 * Null for an unreadable date or one before the current engine date (running or paused) or start
	 * date; only the too early case marks the field invalid.
	 */
	@Override
	public final Date readDate() {
		Date date;
		boolean parsed = (date = super.readDate()) != null;

		try {
			Engine engine = popup.presentation.getExperiment().getEngine();
			int state = engine.getState();

			if (date.before(state == Experiment.RUNNING || state == Experiment.PAUSED ? engine.date()
					: engine.getStartDate()))
				date = null;

		} catch (Exception ex) {
			date = null;
		}

		boolean valid = !parsed || date != null;
		ComponentEnabler.setValid(this, valid);

		return date;
	}
}
