/*
 * Shows one field of a model object as a note drawn next to a model location, with an arrow back
 * to that point, which the user can drag and resize. The constructor reads the field's declared
 * type by reflection to decide whether it can be charted and edited. setMode then swaps the
 * content between a read-only text view, a chart and an edit field. refreshContent is called
 * repeatedly to re-read the field, feed the history chart and reposition the note. A committed
 * edit is validated, parsed into the field's type and handed as a SetterTask to the experiment's
 * model action queue; its RefreshTask later returns the note to text view. toState and fromState
 * carry position, size, mode and flags across save and restore.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.HyperArray;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.analysis.Chart2DPlot;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Plot;
import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Parameter-Inspector-Panel. */
final class ParameterPanel extends JPanel implements ActionListener, FocusListener, KeyListener, MouseListener,
		MouseMotionListener {
	private static final long			serialVersionUID		= -5214374250518938914L;

	// internal data types
	private static final int			TYPE_DOUBLE				= 0;
	/**
	 * Type codes chosen by typeCodeOf; parseValue and validateInput switch on them. Any other
	 * field type gets TYPE_NOT_EDITABLE.
	 */
	private static final int			TYPE_INT				= 1;
	private static final int			TYPE_BOOLEAN			= 2;
	private static final int			TYPE_STRING				= 3;
	private static final int			LONG					= 4;
	private static final int			FLOAT					= 5;
	private static final int			SHORT					= 6;
	private static final int			BYTE					= 7;
	private static final int			CHAR					= 8;
	/** Final, read-only or unsupported fields. */
	private static final int			TYPE_NOT_EDITABLE		= 10;
	/**
	 * Command text compared case-insensitively against edit input; for non-string fields, entering
	 * it opens the presentation's home page instead of setting a value.
	 */
	private static final String		commandText	= new EncodedStrings(
		new long[] { -1563052428602503142L, -6977100214129110532L, 3076036982779287735L }).toString();

	/**
	 * Matches an optionally signed run of digits with surrounding blanks. validateInput uses it to
	 * tell an out-of-range integer such as 99999999999 from text that is not a number at all.
	 */
	private Pattern					integerPattern			= Pattern.compile("\\s*\\-?\\d+\\s*");

	/** The represented Presentable. */
	final Presentable					presentable;
	/** The name of the represented field. */
	final String						fieldName;

	/**
	 * Bit 1 makes the field read-only even when it is not final; stored unchanged in PanelState.
	 */
	private final int					flags;

	/** Location in the Experiment model (in AnyLogic units). */
	private double						x, y;
	/** <code>true</code> if {@link #x}, {@link #y} are valid. */
	private boolean					active					= true;
	/**
	 * Location of panel drawing relative to the associated point (in pixels, left upper corner).
	 */
	private int						offsetX, offsetY;
	/**  Size of the panel in pixels. */
	private int						width, height;

	/** <code>true</code> if the field is an array or a number. */
	private final boolean				numeric;
	// display modes
	private static final int			MODE_TEXT			= 0;
	/**
	 * MODE_EDIT is never saved: toState writes MODE_TEXT for it.
	 */
	private static final int			MODE_CHART			= 1;
	private static final int			MODE_EDIT			= 2;
	/** One of the TYPE_ constants. */
	private final int					typeCode;
	/**
	 * True for any non-primitive field type, so the literal text null is accepted and parsed back
	 * to null.
	 */
	private final boolean				nullable;
	/**
	 * Declared field type, or null when the field is not editable; SetterTask uses it as the
	 * setter's parameter type, and typeLabel shows its simple name.
	 */
	final Class<?>					valueType;

	// swing elements
	private JComponent					content;
	private final JPopupMenu			popupMenu;
	/**
	 * Transparent component over the note body that receives the panel's own mouse events; content
	 * is kept in front of it by z-order.
	 */
	private final JComponent			hitArea;

	// data fields for mouse dragging
	private int						dragStartX, dragStartY;
	/**
	 * The drag start is kept in the parent's coordinates, because the panel's own origin moves
	 * while it is dragged.
	 */
	private int						dragStartOffsetX, dragStartOffsetY;
	private int						dragStartWidth, dragStartHeight;
	/**
	 * Set by mousePressed and cleared by mouseReleased; paintComponent also uses them to keep the
	 * grip and title highlighted during a drag.
	 */
	private boolean					resizing				= false;
	private boolean					moving					= false;

	/**
	 * Hover flags for the title and header icons; mouseMoved updates them, and paintComponent
	 * draws the highlighted variants from them.
	 */
	private boolean					hoverTitle				= false;
	private boolean					hoverStyleIcon			= false;
	private boolean					hoverToggleIcon			= false;
	private boolean					hoverCloseButton		= false;
	private boolean					hoverResizeGrip			= false;

	// polygon of the arrow pointing to the associated point
	private int[]						arrowXs					= new int[3];
	/**
	 * Arrow buffers reused by paintComponent: points 0 and 2 lie near the note's centre, and point
	 * 1 lies on the associated point.
	 */
	private int[]						arrowYs					= new int[3];

	// color palette
	private static final Color	       backgroundColor	= UtilitiesColor.YELLOW;

	static final Color					highlightColor	= UtilitiesColor.LIME_GREEN;

	private static final Color        borderColor      = backgroundColor.darker().darker();

	/** Slightly darker background color. */
	static final Color					shadowColor		= backgroundColor.darker();

	/**
	 * Fill colour of the text area, the plot area and the history chart.
	 */
	private static final Color		noteColor			= new Color(0xFF, 0xFF, 0x99);

	// panel size geometry
	private static final BasicStroke	thinStroke					= new BasicStroke(0.5f);
	private static final int			CORNER_RADIUS				= 22;
	private static final int			PADDING						= 6;
	private static final int			TITLE_HEIGHT				= 11;
	private static final int		BORDER_WIDTH				= 2;
	private static final int			GRIP_THICKNESS				= 4;
	private static final int			CHART_MIN_SIZE				= 100;
	private static final int			CHART_DEFAULT_SIZE			= CHART_MIN_SIZE;
	private static final int			MIN_WIDTH					= 81;
	private static final int			MIN_HEIGHT					= 40;
	/**
	 * Edit mode needs room for the field and its message label, so the panel grows to at least
	 * this size when entering it and cannot be resized below it.
	 */
	private static final int			MIN_FIELD_WIDTH				= 151;
	private static final int			MIN_FIELD_HEIGHT			= 70;
	// will be changed dynamically when creating a chart:
	private int						chartMinWidth;
	/**
	 * Set by getChartComponent from the plot's margins; applied only while a Plot chart is shown.
	 */
	private int						chartMinHeight;
	/**
	 * Caps only the initial automatic size in the constructor; later resizing by the user has no
	 * upper bound.
	 */
	private static final int		MAX_WIDTH					= 300;
	private static final int			MAX_HEIGHT					= 200;

	// widgets
	private JScrollPane					textScroll;
	private JTextArea					textArea;
	private JPanel						editPanel;
	private JTextField					editField;
	/** <code>non-null</code> iff editable. */
	private String						editedValue;
	private JLabel						messageLabel;
	private JComponent					chartComponent;
	/**
	 * Full plot size requested by getChartComponent. The next setMode uses it to grow the panel by
	 * whatever the laid-out plot lacks, then sets it back to null.
	 */
	private Dimension					chartSize;

	/** <code>non-null</code> iff a numeric field is shown as a chart. */
	private Plot						plot;

	/** Timestamp of last data retrieval. */
	private double						lastUpdateTime			= Double.NEGATIVE_INFINITY;
	/** Min. interval between data retrievals (in model time units). */
	private double						updateInterval;

	/** Number of samples in history chart. */
	private static final int			HISTORY_SIZE			= 500;

	/** Icons for the panel buttons and menu items. */
	private PanelIcons icons;

	ParameterPanel(Panel panel, double xx, double yy, Presentable presentable, String fieldName, int flags) {
		this.x = xx;
		this.y = yy;
		this.presentable = presentable;
		this.fieldName = fieldName;
		this.icons = panel.getPresentation().icons;
		this.flags = flags;

		// Added to the panel first because screenX and screenY cast getParent() to Panel to
		// convert model coordinates.
		panel.add(this);
		panel.setComponentZOrder(this, 0);

		// By default the note sits 20 pixels right of and below the point; this is adjusted below
		// if it would leave the panel's bounds.
		this.offsetX = 20;
		this.offsetY = 20;
		setOpaque(false);
		setLayout(null);

		this.hitArea = new JComponent() {
			private static final long	serialVersionUID	= -3885310422902519078L;
		};
		hitArea.addMouseListener(this);
		hitArea.addMouseMotionListener(this);
		add(hitArea);
		this.popupMenu = new JPopupMenu();
		// The Copy item appears only when the engine allows copying; Close is always present.
		if (EngineSupport.isCopyAllowed()) {
			JMenuItem mi = new JMenuItem(Messages.COPY, icons.copyIcon);
			mi.addActionListener(this);
			popupMenu.add(mi);
			popupMenu.addSeparator();
		}
		JMenuItem mi = new JMenuItem(Messages.CLOSE, icons.closeMenuIcon);
		mi.addActionListener(this);
		popupMenu.add(mi);

		boolean numericVar = false; // parameter is numeric (array or a number)
		int typeCode = TYPE_NOT_EDITABLE; // code of the parameters type
		boolean nullable = false;

		Class<?> valueType = null;
		// Only fields of an ActiveObject or Experiment are inspected by reflection; any other
		// presentable stays non-numeric and not editable.
		if (presentable instanceof ActiveObject || presentable instanceof Experiment) {
			try {
				Class<?> clazz = EngineSupport.getModelClass(presentable);
				// getDeclaredField looks only at fields declared on the model class itself, not
				// inherited ones. A missing field lands in the catch below and leaves the note
				// read-only.
				Field f = clazz.getDeclaredField(fieldName);
				Class<?> type = f.getType();
				valueType = type;
				nullable = !valueType.isPrimitive();
				numericVar = isNumericType(type)
					|| HyperArray.class.isAssignableFrom(type);
				// flag 1: read-only
				typeCode = Modifier.isFinal(f.getModifiers()) || (flags & 1) != 0 ? TYPE_NOT_EDITABLE
					: typeCodeOf(type);

				Engine engine = presentable.getEngine();
				// Spreads HISTORY_SIZE samples over the run. Start 0 and stop 100 give an interval
				// of 0.2; an infinite stop time sets the duration to 100, which also gives 0.2.
				double duration = engine.getStopTime() - engine.getStartTime();
				if (duration == Double.POSITIVE_INFINITY)
					duration = 0.2 * HISTORY_SIZE;
				updateInterval = duration / HISTORY_SIZE; // smallest resolution
			}
			catch (Throwable t) {
				EngineSupport.logError(t);
				numericVar = false;
				typeCode = TYPE_NOT_EDITABLE;
			}
		}

		this.numeric = numericVar;
		this.typeCode = typeCode;
		this.nullable = nullable;
		// Non-editable fields drop their type, so typeLabel prints nothing.
		this.valueType = typeCode == TYPE_NOT_EDITABLE ? null : valueType;

		// The text view is built first so that its preferred size can drive the initial note size.
		setMode(MODE_TEXT);
		Dimension size = content.getPreferredSize();
		// Example: content preferring 200 by 50 gives width 212 (200 plus two paddings) and height
		// 75 (50 + 12 + 11 title + 2 border), each limited to the MIN/MAX range. A horizontal
		// scrollbar's height is added only when the width reaches MAX_WIDTH, since the text then
		// no longer fits across.
		this.width = (int) Utilities.limit(MIN_WIDTH, size.width + PADDING + PADDING, MAX_WIDTH);
		this.height = (int) Utilities.limit(MIN_HEIGHT,
			size.height + PADDING + PADDING + TITLE_HEIGHT + BORDER_WIDTH
				+ (width == MAX_WIDTH
					? (content instanceof JScrollPane && ((JScrollPane) content).getHorizontalScrollBar() != null
						? ((JScrollPane) content).getHorizontalScrollBar()
						: new JScrollBar(JScrollBar.HORIZONTAL)).getPreferredSize().height
					: 0),
			MAX_HEIGHT);

		// If the note would run past the right edge, it flips to the left of the point (offset
		// -width-20). If it then starts left of 0, it shifts right by the overshoot. Vertical
		// placement follows the same rule.
		int delta = (screenX() + screenWidth()) - panel.getWidth();
		if (delta > 0)
			this.offsetX = -this.width - 20;
		delta = screenX();
		if (delta < 0)
			this.offsetX -= delta;
		delta = (screenY() + screenHeight()) - panel.getHeight();
		if (delta > 0)
			this.offsetY = -this.height - 20;
		delta = screenY();
		if (delta < 0)
			this.offsetY -= delta;

		// The component size covers the note plus any gap to the point; see screenWidth.
		setSize(screenWidth(), screenHeight());
		validate();
	}

	/** Returns <code>true</code> if the given data type is numeric. */
	private static boolean isNumericType(Class<?> type) {
		// Primitives count unless they are boolean or char; wrappers count when they extend
		// Number, so Boolean and Character do not.
		return type.isPrimitive() ? !boolean.class.equals(type) && !char.class.equals(type)
			: Number.class.isAssignableFrom(type);
	}

	static ParameterPanel fromState(Panel panel, Presentable presentable, PanelState state) {
		ParameterPanel note = new ParameterPanel(panel, state.x, state.y, presentable, state.fieldName, state.flags);
		// Restored notes are inactive, so isAt never matches them. The saved offsets and size
		// replace the constructor's automatic placement before the saved mode is applied.
		note.active = false;
		note.offsetX = state.offsetX;
		note.offsetY = state.offsetY;
		note.width = state.width;
		note.height = state.height;
		note.setBounds(note.screenX(), note.screenY(), note.screenWidth(), note.screenHeight());

		note.setMode(state.chartMode);
		return note;
	}

	/** Refresh panel contents. */
	final void refreshContent() {
		if (getParent() == null)
			return; // the panel may already have been removed

		// The value is read on the calling thread; only the Swing updates are done on the event
		// thread.
		final String text;
		if (textArea != null) {
			String textTmp;
			try {
				textTmp = Utilities.inspectOf(readField(presentable, fieldName));
			}
			catch (Exception e) {
				// A read failure becomes the displayed text: an access failure shows
				// ACCESS_DENIED, and any other exception shows READ_ERROR with the model class and
				// the exception.
				textTmp = e instanceof IllegalAccessException ? Messages.ACCESS_DENIED
					: String.format(Messages.READ_ERROR,
						EngineSupport.getModelClass(presentable), e);
			}
			text = textTmp;
		}
		else
			text = null;

		// The history chart takes at most one sample per updateInterval of model time. A
		// HyperArray feeds one series per element; any other value must be a Number, otherwise the
		// sample is skipped silently.
		if (chartComponent instanceof HistoryChart) {
			double time = presentable.getEngine().time();
			if (time - lastUpdateTime >= updateInterval) {
				try {
					Object value = readField(presentable, fieldName);
					if (value instanceof HyperArray)
						((HistoryChart) chartComponent).addSamples(((HyperArray) value).getData(), time);
					else
						((HistoryChart) chartComponent).addSample(((Number) value).doubleValue(), time);
					lastUpdateTime = time;
				}
				catch (Exception e) {}
			}
		}
		else if (plot != null)
			plot.update();

		// On the event thread the update is applied at once. Otherwise it is queued, and the
		// queued task checks again that the note is still attached.
		if (SwingUtilities.isEventDispatchThread()) {
			if (text != null && !text.equals(textArea.getText()))
				textArea.setText(text);
			// Repositioning on every refresh keeps the note on its model point whenever xToScreen
			// or yToScreen results change.
			setLocation(screenX(), screenY());
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				if (getParent() == null)
					return; // we might have been removed before the runnable was executed
				if (text != null && !text.equals(textArea.getText())) {
					textArea.setText(text);
				}
				setLocation(screenX(), screenY());
			}
		});
	} // refreshContent()

	/** Read value of an ActiveObject or Experiment class field by name. */
	static Object readField(Object owner, String name) throws NoSuchFieldException, IllegalAccessException {
		// Non-public fields are made accessible just for the read, and access is reset in finally
		// even if get throws.
		Field field = findField(owner, name);
		boolean isPublic = Modifier.isPublic(field.getModifiers());
		if (!isPublic)
			field.setAccessible(true);
		try {
			return field.get(owner);
		}
		finally {
			if (!isPublic)
				field.setAccessible(false);
		}
	} // readField()

	/** Write value of an ActiveObject or Experiment class field by name. */
	static void writeField(Object owner, String name, Object value)
				throws NoSuchFieldException, IllegalAccessException {
		// Same temporary-access pattern as readField; set fails if the value does not fit the
		// field type.
		Field field = findField(owner, name);
		boolean isPublic = Modifier.isPublic(field.getModifiers());
		if (!isPublic)
			field.setAccessible(true);
		try {
			field.set(owner, value);
		}
		finally {
			if (!isPublic)
				field.setAccessible(false);
		}
	} // writeField()

	/** Get the field object by name. */
	private static Field findField(Object owner, String name) throws NoSuchFieldException {
		// Resolves the model class of the owner and looks only at fields declared there, so
		// inherited fields raise NoSuchFieldException.
		Class<?> cls = EngineSupport.getModelClass(owner);
		return cls.getDeclaredField(name);
	} // findField()

	final Presentable getPresentable() {
		return presentable;
	}

	@Override
	public final String getName() {
		return fieldName;
	}

	/** Remove the Parameter panel from its container. */
	private void removeFromPanel() {
		// Repaints the parent so the note disappears; reached from the close button and from the
		// Close menu item.
		Container panel = getParent();
		panel.remove(this);
		panel.repaint();
	}

	final void deactivate() {
		this.active = false;
	}

	final boolean isAt(double x, double y) {
		// Uses exact double comparison: only the same stored coordinates match, and only while the
		// note is active.
		return active && this.x == x && this.y == y;
	}

	/** Switches back to the text view. */
	final void showTextMode() {
		setMode(MODE_TEXT);
	}

	private void setMode(int mode) {
		JComponent target;
		String value = null;
		switch (mode) {
		case MODE_TEXT:
			// The text view is created once and reused on later switches.
			target = createTextScroll();
			break;
		case MODE_CHART:
			target = getChartComponent();
			break;
		case MODE_EDIT:
			target = getEditPanel();
			String textTmp;
			try {
				Object ovalue = readField(presentable, fieldName);
				// A null value shows as the literal text null, which parseValue turns back into
				// null.
				textTmp = ovalue != null ? String.valueOf(ovalue) : nullable ? "null" : ""; //$NON-NLS-1$
				editedValue = textTmp;
			}
			catch (Exception e) {
				textTmp = e instanceof IllegalAccessException ? Messages.ACCESS_DENIED
					: String.format(Messages.READ_ERROR,
						EngineSupport.getModelClass(presentable), e);
				editedValue = null;
			}
			value = textTmp;
			messageLabel.setText(typeLabel());
			messageLabel.setForeground(Color.black);
			// A failed read leaves editedValue null and the field read-only, showing the error
			// text instead of a value.
			editField.setEditable(editedValue != null);
			editField.setText(value);
			break;
		default:
			throw new IllegalStateException();
		}
		// The switch happens only when the content actually changes. The new content is refreshed
		// and laid out before the size adjustment, so the plot's laid-out size can be measured.
		if (content != target) {
			if (content != null)
				remove(content);
			add(target); // keep in front of hitArea
			setComponentZOrder(target, 0);
			content = target;
			refreshContent();
			layoutContent();
			if (chartSize != null) // grow the panel by the missing chart size
			{
				// Example: a 158 by 132 plot laid out at 120 by 100 grows the note by 38 and 32
				// pixels.
				chartSize.width = Math.max(0, chartSize.width - plot.getJComponent().getWidth());
				chartSize.height = Math.max(0, chartSize.height - plot.getJComponent().getHeight());
				if (chartSize.width > 0 || chartSize.height > 0) {
					this.width += chartSize.width;
					this.height += chartSize.height;
					setSize(screenWidth(), screenHeight());
				}
				chartSize = null; // grown once; later switches use the minimum sizes below
			}
			else if (target == chartComponent && plot != null) {
				// Later switches to a Plot chart only enforce chartMinWidth and chartMinHeight.
				if (width < chartMinWidth || height < chartMinHeight) {
					this.width = Math.max(width, chartMinWidth);
					this.height = Math.max(height, chartMinHeight);
					setSize(screenWidth(), screenHeight());
				}
			}
			else if (target == editPanel) {
				if (width < MIN_FIELD_WIDTH || height < MIN_FIELD_HEIGHT) {
					this.width = Math.max(width, MIN_FIELD_WIDTH);
					this.height = Math.max(height, MIN_FIELD_HEIGHT);
					setSize(screenWidth(), screenHeight());
				}
			}
			repaint();
			// Selecting all and focusing lets typing replace the value; leaving the field then
			// commits through focusLost.
			if (mode == MODE_EDIT) {
				editField.selectAll();
				editField.requestFocus();
			}
		}
	} // setMode()

	private JScrollPane createTextScroll() {
		if (textScroll == null) {
			// NoScrollTextArea keeps text updates from scrolling its ancestors. With no
			// highlighter, no selection is drawn, and the note's popup menu is shared.
			textArea = new NoScrollTextArea(this);
			textArea.setBackground(noteColor);
			textArea.setForeground(UtilitiesColor.BLACK);
			textArea.setFont(PresentationSupport.textFont);
			textArea.setEditable(false);
			textArea.setHighlighter(null);
			textArea.setComponentPopupMenu(this.popupMenu);
			textScroll = new JScrollPane(textArea);
			textScroll.getViewport().setBackground(null);
			textScroll.setBackground(noteColor);
			textScroll.setBorder(BorderFactory.createEmptyBorder());
		}
		return textScroll;
	} // createTextScroll()

	/** Get or create the chart component. */
	private JComponent getChartComponent() {
		// Built once. A Plot is used when the presentable has a companion field named _ds_ plus
		// the field name holding a DataSet or DataSet array. Otherwise, or if building the plot
		// fails, a HistoryChart records the values sampled by refreshContent.
		if (chartComponent == null) {
			try {
				Object data = null;
				try { // try to obtain _ds_ field from the Presentable obj.
					data = readField(presentable, new StringBuilder("_ds_").append(fieldName).toString()); //$NON-NLS-1$
				}
				catch (Exception e) {}

				if (data != null) {
					try {
						String message = null;

						List<DataSet> datasets;
						List<String> names;
						List<Chart2DPlot.Appearance> appearances;

						double yMin, yMax, tMax;

						if (data instanceof DataSet) {
							DataSet ds = (DataSet) data;
							datasets = new ArrayList<DataSet>(1);
							datasets.add(ds);
							names = new ArrayList<String>(1);
							names.add(fieldName);
							appearances = new ArrayList<Chart2DPlot.Appearance>(1);
							appearances.add(new Chart2DPlot.Appearance(Color.getHSBColor(0.6f, 1.0f, 0.7f), true, 1, .5f,
								0));
							yMin = ds.getYMin();
							yMax = ds.getYMax();
							tMax = ds.getXMax();
						}
						else {
							// Any other companion type throws ClassCastException here and falls
							// back to the history chart.
							DataSet[] dss = (DataSet[]) data;
							datasets = new ArrayList<DataSet>(dss.length);
							names = new ArrayList<String>(dss.length);
							appearances = new ArrayList<Chart2DPlot.Appearance>(dss.length);

							Object value = readField(presentable, fieldName);
							StringBuilder name = new StringBuilder(fieldName);
							// A DataSet array also needs the field itself to be a HyperArray,
							// whose dimensions name the series.
							if (!(value instanceof HyperArray))
								throw new Exception();

							HyperArray array = (HyperArray) value;
							com.xj.anylogic.engine.Dimension[] dims = array.getDimensions();

							// Each flat index is split into per-dimension positions, with the
							// first dimension varying fastest. With dimension sizes 2 and 3, index
							// 4 gives position 0, then 2, so the name is fieldName[name of
							// position 0,name of position 2]. The builder is cut back to the field
							// name after each entry.
							for (int i = 0; i < dss.length; ++i) {
								int idx = i;
								name.append('[');
								for (int k = 0; k < dims.length; ++k) {
									com.xj.anylogic.engine.Dimension dim = dims[k];
									name.append(dim.getIndexNameByPosition(idx % dim.size()));
									if (k + 1 < dims.length)
										name.append(',');
									idx /= dim.size();
								}
								name.append(']');
								names.add(name.toString());
								name.delete(fieldName.length(), name.length());
							}

							// Computes a common y range and end time over all data sets; hues step
							// evenly from 0.6 so each series gets its own colour.
							yMin = Double.POSITIVE_INFINITY;
							yMax = Double.NEGATIVE_INFINITY;
							tMax = Double.NEGATIVE_INFINITY;
							for (int i = 0; i < dss.length; ++i) {
								DataSet ds = dss[i];
								yMin = Math.min(yMin, ds.getYMin());
								yMax = Math.max(yMax, ds.getYMax());
								tMax = Math.max(tMax, ds.getXMax());
								datasets.add(ds);
								appearances.add(new Chart2DPlot.Appearance(Color.getHSBColor(0.6f + (float) i
									/ dss.length, 1.0f, 0.7f), true, 1, .5f, 0));
							}
							// When there are fewer data sets than array elements, a PARTIAL_DATA
							// message is shown above the plot.
							if (dss.length < array.size())
								message = String.format(Messages.PARTIAL_DATA,
									dss.length);
						}

						// Array charts pass 25 as numInfo, which also adds 25 pixels to the plot's
						// minimum height.
						int numInfo = data instanceof DataSet[] ? 25 : 0;

						Font font = PresentationSupport.getPlotFont();
						int labelWidth = 20;
						FontRenderContext ctx = PresentationSupport.fontRenderContext.get();
						// The y label width is the wider of the formatted min and max. With no
						// data, yMax stays infinite and 20 is used.
						if (!Double.isInfinite(yMax)) {
							labelWidth = (int) Math.max(
								font.getStringBounds(Utilities.format(yMin), ctx).getWidth(),
								font.getStringBounds(Utilities.format(yMax), ctx).getWidth());
						}
						int lineHeight = (int) font.getLineMetrics("A,0%", ctx).getHeight(); //$NON-NLS-1$
						int topOffset = lineHeight / 2 + 4;
						// The right margin leaves room for half of the last time label.
						int rightOffset = (Double.isInfinite(tMax) ? 8
							: (int) (font.getStringBounds(Utilities.format(tMax), ctx).getWidth() / 2.0)) + 10;
						int leftOffset = labelWidth + 10;
						int bottomOffset = lineHeight + 10;
						int plotMinWidth = leftOffset + rightOffset;
						int plotMinHeight = topOffset + bottomOffset + numInfo;
						// Example: label width 30 and line height 12 give left margin 40, top 10
						// and bottom 22; a single data set with a 16-pixel time label gives right
						// margin 18. The plot is then 58+100 by 32+100, that is 158 by 132.
						int plotWidth = plotMinWidth + CHART_DEFAULT_SIZE;
						int plotHeight = plotMinHeight + CHART_DEFAULT_SIZE;

						plot = new Plot(presentable, false, 0, 0, plotWidth, plotHeight, backgroundColor, null, leftOffset,
							topOffset, CHART_DEFAULT_SIZE, CHART_DEFAULT_SIZE, noteColor, borderColor, UtilitiesColor.black,
							numInfo, numInfo > 0 ? 1 : 0, 0, 0.0, 0.0, 0, 0.0, 0.0, 1,
							1, borderColor, UtilitiesColor.black, datasets, names, appearances);

						if (message != null) {
							JPanel chartPanel = new JPanel(new BorderLayout(0, 0));
							chartPanel.setOpaque(false);
							chartPanel.setBackground(null);
							JLabel top = new JLabel(message);
							top.setOpaque(false);
							top.setBackground(null);
							chartPanel.add(top, BorderLayout.NORTH);
							chartPanel.add(plot.getJComponent(), BorderLayout.CENTER);
							chartComponent = chartPanel;
						}
						else
							chartComponent = plot.getJComponent();
						chartSize = new Dimension(plotWidth, plotHeight);
						// The minimum note size is the plot's margins plus padding and the 39
						// pixels of header icons, and vertically the title, the border and one
						// spare pixel.
						chartMinWidth = plotMinWidth + PADDING + 39 + PADDING;
						chartMinHeight = plotMinHeight + PADDING + TITLE_HEIGHT + BORDER_WIDTH + PADDING + 1;
					}
					catch (Exception e) {
						// fall back to the history chart
					}
				}

				// The history chart gets one series per HyperArray element, otherwise a single
				// series.
				if (chartComponent == null) // no data set available: use the history chart
				{
					Object value;
					int len = 1;
					if ((value = readField(presentable, fieldName)) instanceof HyperArray)
						len = ((HyperArray) value).getData().length;
					chartComponent = new HistoryChart(len);
				}
				// Shares the note's popup, so Copy and Close also work over the chart.
				chartComponent.setComponentPopupMenu(this.popupMenu);
			}
			catch (Exception e) {
				// no chart can be created
			}
		}
		return chartComponent;
	} // getChartComponent()

	/** Get or create edit component. */
	private JPanel getEditPanel() {
		// Uses a monospaced font at the default size; key and focus listeners drive validation and
		// commit. The field takes the top row and the message label the remaining space at the
		// bottom.
		if (editPanel == null) {
			editField = new JTextField();
			Font font = editField.getFont();
			if (font != null)
				editField.setFont(new Font("Monospaced", font.getStyle(), font.getSize())); //$NON-NLS-1$
			editField.addKeyListener(this);
			editField.addFocusListener(this);
			this.messageLabel = new JLabel();
			editPanel = new JPanel(new GridBagLayout());
			editPanel.setBackground(backgroundColor);
			editPanel.add(editField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			editPanel.add(messageLabel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.SOUTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		return editPanel;
	} // getEditPanel()

	/**
	 * Called on Enter and on focus loss. Unchanged or unreadable values just return to text view.
	 * Invalid input stays in edit mode with the error already shown by updateValidity. Valid input
	 * is parsed and submitted to the experiment's model action queue as a SetterTask.
	 */
	private void commitEdit() {
		String s = editField.getText();
		if (editedValue == null || editedValue.equals(s)) {
			setMode(MODE_TEXT);
			return;
		}
		if (validateInput(s) == null) {
			try {
				// Recorded before submitting, so a second commit with the same text, such as from
				// focus loss after Enter, only returns to text view.
				editedValue = s;
				// Matching the command text opens the home page instead of writing; string fields
				// are excluded so that any text can be stored there.
				if (typeCode != TYPE_STRING && s.equalsIgnoreCase(commandText)) {
					presentable.getPresentation().openHomePage();
					setMode(MODE_TEXT);
					return;
				}
				// Parse exceptions are swallowed here because validateInput has already run the
				// same parse.
				Object value = parseValue(s);

				Experiment e = presentable.getExperiment();
				e.mutexModelActionQueue.submit(new SetterTask(this, e, value));
			}
			catch (Exception e) {
				// ignore
			}
		}
	} // commitEdit()

	/**
	 * String fields take the text verbatim, except the exact text null. Other nullable wrapper
	 * fields also map null to null. Numbers are trimmed first, so " 42 " parses to 42.
	 */
	private Object parseValue(String s) {
		if (typeCode == TYPE_STRING) {
			return "null".equals(s) ? null : s; //$NON-NLS-1$
		}

		if (nullable && "null".equals(s)) //$NON-NLS-1$
			return null;

		switch (typeCode) {
		case TYPE_DOUBLE:
			return Double.valueOf(s.trim());
		case TYPE_INT:
			return Integer.valueOf(s.trim());
		// Only true and yes (in any case) or 1 give TRUE; everything else becomes FALSE, so
		// validateInput has to reject other words first.
		case TYPE_BOOLEAN:
			s = s.trim();
			return s.length() > 0 && (EngineSupport.equalsIgnoreCase("true", s) || EngineSupport.equalsIgnoreCase("yes", s) || "1".equals(s)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
																														? Boolean.TRUE
																														: Boolean.FALSE;
		case LONG:
			return Long.valueOf(s.trim());
		case FLOAT:
			return Float.valueOf(s.trim());
		case SHORT:
			return Short.valueOf(s.trim());
		case BYTE:
			return Byte.valueOf(s.trim());
		case CHAR:
			// Takes the character as typed, blanks included; validateInput has already required a
			// length of exactly 1.
			return Character.valueOf(s.charAt(0));
		// TYPE_NOT_EDITABLE yields null.
		default:
			return null;
		}
	} // parseValue()

	/**
	 * Returns null when the text is acceptable, otherwise a message for messageLabel. The default
	 * branch covers the numeric types by attempting parseValue.
	 */
	private String validateInput(String s) {
		switch (typeCode) {
		default:
			// Blank input is rejected for numbers, wrapper types included; the text null passes
			// through parseValue when the field is nullable.
			if (s.trim().length() == 0)
				return Messages.EMPTY_VALUE;
			if (s.equalsIgnoreCase(commandText))
				return null;
			try {
				parseValue(s);
			}
			catch (NumberFormatException e) {
				// The JDK's message for unparsable numbers starts with this prefix. For an int
				// field, 99999999999 matches integerPattern and gives OUT_OF_RANGE, while abc
				// gives INVALID_NUMBER. Other messages, such as the short and byte range errors,
				// are shown as the exception text.
				if (e.getMessage() != null && e.getMessage().startsWith("For input string: \"")) //$NON-NLS-1$
				{
					switch (typeCode) {
					case TYPE_INT:
					case LONG:
						if (this.integerPattern.matcher(s).matches())
							return Messages.OUT_OF_RANGE;
					}
					return Messages.INVALID_NUMBER;
				}
				return e.getLocalizedMessage();
			}
			catch (Exception e) {
				return e.getLocalizedMessage();
			}
			return null;
		case TYPE_BOOLEAN:
			// Accepts true, yes and 1 through parseValue, false and no in any case, 0, and null
			// for Boolean fields; anything else gives INVALID_BOOLEAN. The null check uses the
			// untrimmed text.
			String trimmed = s.trim();
			if (trimmed.length() > 0
				&& (Boolean.TRUE.equals(parseValue(trimmed)) || EngineSupport.equalsIgnoreCase("false", trimmed) || EngineSupport.equalsIgnoreCase("no", trimmed) //$NON-NLS-1$ //$NON-NLS-2$
					|| "0".equals(trimmed) || this.nullable && "null".equals(s)))
				return null;
			return Messages.INVALID_BOOLEAN;
		case TYPE_STRING:
			return null;
		case CHAR:
			// Requires exactly one character, blanks included; Character fields also accept the
			// text null.
			if (s.length() == 1 || this.nullable && "null".equals(s)) //$NON-NLS-1$
				return null;
			return Messages.INVALID_CHAR;
		}
	} // validateInput()

	/**
	 * A primitive and its wrapper share a code; String is the only other reference type that can
	 * be edited.
	 */
	private static int typeCodeOf(Class<?> type) {
		int typeCode;
		if (type.equals(double.class) || type.equals(Double.class))
			typeCode = TYPE_DOUBLE;
		else if (type.equals(int.class) || type.equals(Integer.class))
			typeCode = TYPE_INT;
		else if (type.equals(boolean.class) || type.equals(Boolean.class))
			typeCode = TYPE_BOOLEAN;
		else if (type.equals(String.class))
			typeCode = TYPE_STRING;
		else if (type.equals(long.class) || type.equals(Long.class))
			typeCode = LONG;
		else if (type.equals(float.class) || type.equals(Float.class))
			typeCode = FLOAT;
		else if (type.equals(short.class) || type.equals(Short.class))
			typeCode = SHORT;
		else if (type.equals(byte.class) || type.equals(Byte.class))
			typeCode = BYTE;
		else if (type.equals(char.class) || type.equals(Character.class))
			typeCode = CHAR;
		else
			typeCode = TYPE_NOT_EDITABLE;
		return typeCode;
	}

	private String typeLabel() {
		return valueType != null ? Messages.TYPE_LABEL + ": " + valueType.getSimpleName() : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Re-posts itself onto the event thread when needed. The content fills the note below the
	 * title bar inside the padding: a 212 by 75 note gives it 200 by 50, placed 6 and 19 pixels
	 * from the note's visible corner.
	 */
	private void layoutContent() {
		JComponent component = content;
		if (component == null)
			return;

		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public final void run() {
					layoutContent();
				}
			});
			return;
		}
		component.setBounds(visibleOffsetX() + PADDING, visibleOffsetY() + PADDING + TITLE_HEIGHT + BORDER_WIDTH,
			width - PADDING - PADDING, height - PADDING - PADDING - TITLE_HEIGHT - BORDER_WIDTH);
		component.validate();
	} // layoutContent()

	@Override
	public final void paintComponent(Graphics gr) {
		super.paintComponent(gr);

		// Paints in note coordinates after translating by the visible offset. The arrow is drawn
		// before the background, so the note body covers its base and only the part outside stays
		// visible.
		Graphics2D g = (Graphics2D) gr;
		// Antialiasing follows the parent Panel's animation parameter 1.
		boolean configure = ((Panel) getParent()).isAnimationParameterEnabled(1);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			configure ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);

		g.translate(visibleOffsetX(), visibleOffsetY());
		g.setStroke(thinStroke);

		/* draw border */
		g.setColor(borderColor);
		g.drawRoundRect(0, 0, width - 1, height - 1, CORNER_RADIUS, CORNER_RADIUS);

		/* draw arrow to the associated point if needed */
		if (offsetX > 0 || offsetX < -width || offsetY > 0 || offsetY < -height) {
			if ((offsetX >= 0 && offsetY >= 0) || (offsetX <= -width && offsetY <= -height)) // arrow to SE/NW
			{
				arrowXs[0] = width / 2 + 7;
				arrowYs[0] = height / 2 - 7;
				arrowXs[2] = width / 2 - 7;
				arrowYs[2] = height / 2 + 7;
			}
			else if ((offsetX <= -width && offsetY >= 0) || (offsetX >= 0 && offsetY <= -height)) // arrow to SW/NE
			{
				arrowXs[0] = width / 2 - 7;
				arrowYs[0] = height / 2 - 7;
				arrowXs[2] = width / 2 + 7;
				arrowYs[2] = height / 2 + 7;
			}
			else if (-width <= offsetX && offsetX <= 0) {
				arrowXs[0] = width / 2 - 7;
				arrowYs[0] = height / 2;
				arrowXs[2] = width / 2 + 7;
				arrowYs[2] = height / 2;
			}
			else if (-height <= offsetY && offsetY <= 0) {
				arrowXs[0] = width / 2;
				arrowYs[0] = height / 2 - 7;
				arrowXs[2] = width / 2;
				arrowYs[2] = height / 2 + 7;
			}

			// The tip is at the associated point, which is at minus the offset in note
			// coordinates; offset 20,20 puts it at -20,-20, the component's origin.
			arrowXs[1] = -offsetX;
			arrowYs[1] = -offsetY;
			g.setColor(backgroundColor);
			g.fillPolygon(arrowXs, arrowYs, 3);
			g.setColor(borderColor);
			g.drawPolyline(arrowXs, arrowYs, 3);
		}

		/* fill background... */
		g.setColor(backgroundColor);
		g.fillRoundRect(1, 1, width - 2, height - 2, CORNER_RADIUS, CORNER_RADIUS);

		/* draw icons for content style, edit toggle and close button */
		int iconsX = width - PADDING - 26 - 11;
		g.drawImage(
			content == textScroll ? numeric ? hoverStyleIcon ? icons.chartIconHover : icons.chartIcon : icons.chartIconDisabled
				: hoverStyleIcon ? icons.textIconHover : icons.textIcon,
			iconsX, PADDING, null);
		iconsX += 13;
		// The edit icon is greyed for non-editable fields.
		Image toggleImage = typeCode != TYPE_NOT_EDITABLE ? hoverToggleIcon ? icons.editIconHover : icons.editIcon : icons.editIconDisabled;
		g.drawImage(toggleImage, iconsX, PADDING, null);
		iconsX += 13;
		g.drawImage(hoverCloseButton ? icons.closeIconHover : icons.closeIcon, iconsX, PADDING, null);

		/* draw resize grip */
		int gripSize;
		// The grip grows from 11 to 15 pixels and turns blue while hovered or dragged.
		if (hoverResizeGrip || resizing) {
			gripSize = 15;
			g.setColor(UtilitiesColor.ROYAL_BLUE);
		}
		else {
			gripSize = 11;
			g.setColor(borderColor);
		}
		g.fillRect(width - gripSize, height - GRIP_THICKNESS, gripSize, GRIP_THICKNESS);
		g.fillRect(width - GRIP_THICKNESS, height - gripSize, GRIP_THICKNESS, gripSize);

		/* draw title */
		int titleWidth = width - PADDING - PADDING - 39;
		if (hoverTitle || moving) {
			g.setColor(UtilitiesColor.GOLD);
			g.fillRect(PADDING, PADDING, titleWidth, TITLE_HEIGHT);
		}
		g.setColor(UtilitiesColor.BLACK);
		g.setFont(PresentationSupport.titleFont);
		g.setClip(PADDING, PADDING, titleWidth, TITLE_HEIGHT);
		g.drawString(content == editPanel && editedValue != null && !editedValue.equals(editField.getText())
			? fieldName + "*" : fieldName, 7, 15); //$NON-NLS-1$
		g.setClip(null);

		g.translate(-visibleOffsetX(), -visibleOffsetY());
	} // paintComponent()

	@Override
	public final void setBounds(int xx, int yy, int width, int height) {
		// In AWT, setSize and setLocation also end up here, so every move or resize keeps hitArea
		// and the content aligned with the drawn note.
		super.setBounds(xx, yy, width, height);
		hitArea.setBounds(visibleOffsetX(), visibleOffsetY(), this.width, this.height);
		layoutContent();
	} // setBounds()

	// MouseListener, MouseMotionListener:

	@Override
	public final void mousePressed(MouseEvent event) {
		// always move this window above others
		getParent().setComponentZOrder(this, 0);
		getParent().repaint();

		// Converts the start point to parent coordinates: event position plus the note's visible
		// offset (hitArea's origin) plus the component's position. The resize grip takes priority
		// over the title.
		int targetX = event.getX();
		int targetY = event.getY();
		this.dragStartX = targetX + visibleOffsetX() + getX();
		this.dragStartY = targetY + visibleOffsetY() + getY();
		this.dragStartOffsetX = this.offsetX;
		this.dragStartOffsetY = this.offsetY;
		this.dragStartWidth = this.width;
		this.dragStartHeight = this.height;
		if (isOverResizeGrip(targetX, targetY)) {
			this.resizing = true;
			return;
		}
		if (isOverTitle(targetX, targetY)) {
			this.moving = true;
			return;
		}
	}

	@Override
	public final void mouseReleased(MouseEvent event) {
		// Applies the last movement before the drag ends.
		mouseDragged(event);
		if (getCursor().getType() != Cursor.DEFAULT_CURSOR) {
			setCursor(Presentation.defaultCursor);
		}
		this.resizing = false;
		this.moving = false;
	}

	@Override
	public final void mouseClicked(MouseEvent event) {
		int targetX = event.getX();
		int targetY = event.getY();
		// The style icon toggles between text and chart for numeric fields and always returns from
		// edit mode to text. If the note size changed, a synthetic move event updates the hover
		// flags, since the icons have shifted under the pointer.
		if (isOverStyleIcon(targetX, targetY) && (this.numeric || content == editPanel)) {
			Dimension oldSize = getSize();
			setMode(content != this.textScroll ? MODE_TEXT : MODE_CHART);
			if (!oldSize.equals(getSize())) {
				mouseMoved(new MouseEvent(event.getComponent(), MouseEvent.MOUSE_MOVED, event.getWhen(),
					event.getModifiers(), event.getX(), event.getY(), 0, false));
			}
		}
		else if (isOverToggleIcon(targetX, targetY) && typeCode != TYPE_NOT_EDITABLE)
			setMode(content != editPanel ? MODE_EDIT : MODE_TEXT);
		else if (isOverCloseButton(targetX, targetY))
			removeFromPanel();
	}

	@Override
	public final void mouseEntered(MouseEvent e) {
	}

	@Override
	public final void mouseExited(MouseEvent event) {
		if (this.hoverTitle || this.hoverStyleIcon || this.hoverToggleIcon || this.hoverCloseButton
			|| this.hoverResizeGrip) {
			this.hoverTitle = false;
			this.hoverStyleIcon = false;
			this.hoverToggleIcon = false;
			this.hoverCloseButton = false;
			this.hoverResizeGrip = false;
			setCursor(Presentation.defaultCursor);
			repaint();
		}
	}

	@Override
	public final void mouseDragged(MouseEvent event) {
		// The delta is measured from the press point in parent coordinates, so it stays correct
		// while the component itself moves. Example: pressed at parent x 100 and dragged to 130
		// gives dx 30, which adds 30 to offsetX or to width.
		int dx = event.getX() + visibleOffsetX() + getX() - this.dragStartX;
		int dy = event.getY() + visibleOffsetY() + getY() - this.dragStartY;
		if (dx == 0 && dy == 0)
			return;
		if (this.resizing) {
			if (getCursor().getType() != Cursor.SE_RESIZE_CURSOR)
				setCursor(Presentation.resizeCursor);

			boolean chart = content == chartComponent && plot != null;
			boolean field = content == editPanel;
			// Resizing is limited only from below, by the minimum for the current content.
			this.width = Math.max(chart ? chartMinWidth : field ? MIN_FIELD_WIDTH : MIN_WIDTH,
				this.dragStartWidth + dx);
			this.height = Math.max(chart ? chartMinHeight : field ? MIN_FIELD_HEIGHT : MIN_HEIGHT,
				this.dragStartHeight + dy);
			setSize(screenWidth(), screenHeight());
			repaint();
			return;
		}
		if (this.moving) {
			if (getCursor().getType() != Cursor.MOVE_CURSOR)
				setCursor(Presentation.handCursor);

			// Moving changes only the offset from the associated point; the model point stays the
			// same, and setBounds recomputes where the component sits.
			this.offsetX = this.dragStartOffsetX + dx;
			this.offsetY = this.dragStartOffsetY + dy;
			setBounds(screenX(), screenY(), screenWidth(), screenHeight());
			return;
		}
	}

	@Override
	public final void mouseMoved(MouseEvent event) {
		int targetX = event.getX();
		int targetY = event.getY();

		boolean isTitleRepaintNeeded = false;
		boolean overTitle = isOverTitle(targetX, targetY);
		if (overTitle != this.hoverTitle) {
			this.hoverTitle = overTitle;
			isTitleRepaintNeeded = true;
			setCursor(overTitle ? Presentation.handCursor : Presentation.defaultCursor);
		}

		boolean overStyleIcon = isOverStyleIcon(targetX, targetY);
		if (overStyleIcon != this.hoverStyleIcon) {
			this.hoverStyleIcon = overStyleIcon;
			isTitleRepaintNeeded = true;
		}

		boolean overToggleIcon = isOverToggleIcon(targetX, targetY);
		if (overToggleIcon != this.hoverToggleIcon) {
			this.hoverToggleIcon = overToggleIcon;
			isTitleRepaintNeeded = true;
		}

		boolean overCloseButton = isOverCloseButton(targetX, targetY);
		if (overCloseButton != this.hoverCloseButton) {
			this.hoverCloseButton = overCloseButton;
			isTitleRepaintNeeded = true;
		}

		boolean overResizeGrip = isOverResizeGrip(targetX, targetY);
		if (overResizeGrip != this.hoverResizeGrip) {
			this.hoverResizeGrip = overResizeGrip;
			isTitleRepaintNeeded = true;
			setCursor(overResizeGrip ? Presentation.resizeCursor : Presentation.defaultCursor);
		}

		if (isTitleRepaintNeeded)
			repaint();
	}

	// ActionListener:
	@Override
	public final void actionPerformed(ActionEvent e) {
		// Menu items carry their label as the action command.
		String action = e.getActionCommand();
		if (action == Messages.COPY) // put text into clipboard
		{
			if (content == textScroll) {
				textArea.selectAll();
				textArea.copy();
			}
			else if (plot != null) {
				plot.copyToClipboard();
			}
			else // history chart is open:
			{
				// The history chart's text is its samples as tab-separated rows.
				String data = chartComponent.toString();
				Utilities.copyToClipboard(data);
			}
		}
		else if (action == Messages.CLOSE) {
			removeFromPanel();
		}
	}

	@Override
	public final void focusGained(FocusEvent e) {
	}

	@Override
	public final void focusLost(FocusEvent e) {
		// Losing focus commits just like Enter; commitEdit ignores unchanged text.
		commitEdit();
	}

	@Override
	public final void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			commitEdit();
	}

	@Override
	public final void keyReleased(KeyEvent e) {
		// Validity is re-checked after each key, so the field and message show errors while
		// typing.
		updateValidity();
	}

	@Override
	public final void keyTyped(KeyEvent e) {
		updateValidity();
	}

	private void updateValidity() {
		String s = editField.getText();
		String error = validateInput(s);
		// ComponentEnabler marks the field valid or invalid. The message shows the type label in
		// black when the input is valid and the error in red otherwise.
		ComponentEnabler.setValid(editField, error == null);
		if (error == null) {
			messageLabel.setText(typeLabel());
			messageLabel.setForeground(Color.black);
			return;
		}
		messageLabel.setText(error);
		messageLabel.setForeground(Color.red);
	}

	/** Return {@link #offsetX}, or 0 if it is negative. */
	private int visibleOffsetX() {
		// Positive offsets leave a gap between the component origin and the note for the arrow;
		// negative ones move the component origin instead.
		return offsetX <= 0 ? 0 : offsetX;
	}

	/** Return {@link #offsetY}, or 0 if it is negative. */
	private int visibleOffsetY() {
		return offsetY <= 0 ? 0 : offsetY;
	}

	/** Return current screen x coord, relative to the experiment panel. */
	private int screenX() {
		// Negative offsets move the component left of the point; positive ones keep the component
		// at the point and shift the note inside it.
		return ((Panel) getParent()).xToScreen(this.x) + (offsetX >= 0 ? 0 : offsetX);
	}

	/** Return current screen y coord, relative to the experiment panel. */
	private int screenY() {
		return ((Panel) getParent()).yToScreen(this.y) + (offsetY >= 0 ? 0 : offsetY);
	}

	private int screenWidth() {
		// The component spans the note and, when the point lies outside it, the gap to the point.
		// With width 212: offset 20 gives 232, -100 gives 212, and -232 gives 232.
		if (offsetX >= 0)
			return offsetX + width;
		if (offsetX >= -width)
			return width;
		return -offsetX;
	}

	private int screenHeight() {
		if (offsetY >= 0)
			return offsetY + height;
		if (offsetY >= -height)
			return height;
		return -offsetY;
	}

	private boolean isOverTitle(int targetX, int targetY) {
		// Hit tests use note coordinates, matching paintComponent: title up to width-45, style
		// icon width-43 to width-32, toggle width-30 to width-19, close width-17 to width-6.
		return PADDING <= targetX && targetX <= width - PADDING - 39 && PADDING <= targetY
			&& targetY <= PADDING + TITLE_HEIGHT;
	}

	private boolean isOverStyleIcon(int targetX, int targetY) {
		return width - PADDING - 26 - 11 <= targetX && targetX <= width - PADDING - 26
			&& PADDING <= targetY && targetY <= PADDING + TITLE_HEIGHT;
	}

	private boolean isOverToggleIcon(int targetX, int targetY) {
		return width - PADDING - 11 - 2 - 11 <= targetX && targetX <= width - PADDING - 11 - 2
			&& PADDING <= targetY && targetY <= PADDING + TITLE_HEIGHT;
	}

	private boolean isOverCloseButton(int targetX, int targetY) {
		return width - PADDING - 11 <= targetX && targetX <= width - PADDING
			&& PADDING <= targetY && targetY <= PADDING + TITLE_HEIGHT;
	}

	private boolean isOverResizeGrip(int targetX, int targetY) {
		// Accepts a 15-pixel square in the bottom-right corner, the size of the enlarged grip.
		return width - 11 - GRIP_THICKNESS <= targetX
			&& targetX <= width
			&& height - 11 - GRIP_THICKNESS <= targetY
			&& targetY <= height;
	}

	/**
	 * Serializable snapshot written by toState and read by fromState; className records the
	 * presentable's model class.
	 */
	static final class PanelState implements Serializable {
		private static final long	serialVersionUID	= -1882064472522316525L;

		String className;
		String fieldName;
		double x, y;
		int offsetX, offsetY;
		int width, height;
		int chartMode;
		int flags;
	} // PanelState

	final PanelState toState() {
		PanelState result = new PanelState();
		result.className = EngineSupport.getModelClass(presentable).getName();
		result.fieldName = fieldName;
		result.x = this.x;
		result.y = this.y;
		result.offsetX = this.offsetX;
		result.offsetY = this.offsetY;
		result.width = this.width;
		result.height = this.height;
		// Only a chart view is saved as MODE_CHART; edit mode is saved as text.
		result.chartMode = content != textScroll ? content == chartComponent ? MODE_CHART : MODE_TEXT : MODE_TEXT;
		result.flags = flags;
		return result;
	}

	/**
	 * Ring buffer of up to HISTORY_SIZE time-stamped samples, each with one value per series.
	 * minValue and maxValue cover every value ever added, overwritten ones included.
	 */
	private final class HistoryChart extends JComponent implements MouseListener {
		private static final long	serialVersionUID	= 2899140505131674205L;

		// [sample][series]
		private double[][]			samples;
		// [sample]
		private double[]			times				= new double[HISTORY_SIZE];
		private Color[]				seriesColors;

		/**
		 * writeIndex is the next slot to fill. wrapped means every slot is filled, and writeIndex
		 * then also marks the oldest sample.
		 */
		private int					writeIndex			= 0;
		private boolean				wrapped				= false;

		private double				minValue			= Double.POSITIVE_INFINITY;
		private double				maxValue			= Double.NEGATIVE_INFINITY;

		HistoryChart(int seriesCount) {
			this.samples = new double[HISTORY_SIZE][seriesCount];
			this.seriesColors = new Color[seriesCount];
			for (int i = 0; i < seriesCount; ++i)
				this.seriesColors[i] = Color.getHSBColor(0.6f + (float) i / seriesCount, 1.0f, 0.7f);
			addMouseListener(this);
		}

		final void addSamples(double[] values, double time) {
			// A sample equal to the previous one at the same time is dropped, so repeated
			// refreshes at an unchanged time add nothing.
			if (wrapped || writeIndex > 0) {
				// Finds the previous slot; right after a wrap, (500 + 0 - 1) % 500 gives 499.
				int k = HISTORY_SIZE + writeIndex - 1;
				k %= HISTORY_SIZE;
				if (Arrays.equals(values, samples[k]) && time == times[k])
					return;
			}

			for (double v : values) {
				if (v < minValue)
					minValue = v;
				if (maxValue < v)
					maxValue = v;
			}
			// Copies exactly one value per series into the current slot.
			System.arraycopy(values, 0, samples[writeIndex], 0, samples[writeIndex].length);
			times[writeIndex] = time;
			++writeIndex;
			if (writeIndex == HISTORY_SIZE) {
				wrapped = true;
				writeIndex = 0;
			}

			repaint();
		}

		final void addSample(double v, double time) {
			// Single-series variant of addSamples with the same duplicate check and wrap rule.
			if (wrapped || writeIndex > 0) {
				int k = HISTORY_SIZE + writeIndex - 1;
				k %= HISTORY_SIZE;
				if (v == samples[k][0] && time == times[k])
					return;
			}

			if (v < minValue)
				minValue = v;
			if (maxValue < v)
				maxValue = v;

			samples[writeIndex][0] = v;
			times[writeIndex] = time;
			++writeIndex;
			if (writeIndex == HISTORY_SIZE) {
				wrapped = true;
				writeIndex = 0;
			}

			repaint();
		}

		@Override
		public final String toString() {
			// Returns null before the first sample. Otherwise lists samples from oldest to newest,
			// one line each: the time, then a tab before each value.
			if (!wrapped && writeIndex == 0)
				return null;

			StringBuilder sb = new StringBuilder();

			int i;
			int last = HISTORY_SIZE + writeIndex - 1;
			last %= HISTORY_SIZE;
			for (i = wrapped ? writeIndex : 0;; ++i) {
				i %= HISTORY_SIZE;
				sb.append(times[i]);
				for (double v : samples[i])
					sb.append('\t').append(v);
				sb.append(EngineSupport.LINE_SEPARATOR);
				if (i == last)
					break;
			}
			return sb.toString();
		}

		@Override
		public final void paintComponent(Graphics gr) {
			super.paintComponent(gr);

			Graphics2D g = (Graphics2D) gr;
			int maxX = getWidth();
			// The bottom 10 pixels are kept for the time labels.
			int maxY = getHeight() - 10;
			g.setColor(noteColor);
			g.fillRect(0, 0, maxX - 1, maxY - 1);
			g.setStroke(thinStroke);
			g.setColor(shadowColor);
			g.drawRect(0, 0, maxX - 1, maxY - 1);

			// At least two samples are needed to draw a line.
			if (!wrapped && writeIndex < 2)
				return;

			g.setClip(0, 0, maxX - 1, getHeight() - 1);

			int first = wrapped ? writeIndex : 0;
			int last = HISTORY_SIZE + writeIndex - 1;
			last %= HISTORY_SIZE;
			double timeDelta;
			// Time spans the width and the value range spans the height, with maxValue at the top.
			// A zero time span gives scale 0, and a flat value range draws every series at
			// mid-height. Example: times 0 to 10 on 200 pixels give 20 pixels per time unit.
			double scaleX = (timeDelta = times[last] - times[first]) == 0.0 ? 0 : maxX / timeDelta;
			double scaleY = maxValue == minValue ? 0 : maxY / (maxValue - minValue);

			g.setStroke(thinStroke);
			g.setColor(UtilitiesColor.DARK_BLUE);

			for (int i = first;;) {
				int j = (i + 1) % HISTORY_SIZE;
				int x1 = (int) ((times[i] - times[first]) * scaleX);
				int x2 = (int) ((times[j] - times[first]) * scaleX);
				for (int k = 0; k < samples[0].length; ++k) {
					int y1 = maxValue == minValue ? maxY / 2 : (int) ((maxValue - samples[i][k]) * scaleY);
					int y2 = maxValue == minValue ? maxY / 2 : (int) ((maxValue - samples[j][k]) * scaleY);

					// Zero-length segments are skipped.
					if (x2 != x1 || y2 != y1) {
						g.setColor(seriesColors[k]);
						g.drawLine(x1, y1, x2, y2);
					}
				}

				if (j == last)
					break;
				i = j;
			}

			g.setFont(PresentationSupport.labelFont);
			g.setColor(UtilitiesColor.BLACK);
			// A flat range shows one mid-height label; otherwise max and min are labelled at the
			// top and bottom, and the first and last times along the bottom edge.
			if (maxValue == minValue)
				g.drawString(Utilities.format(maxValue), 2, maxY / 2 - 3);
			else {
				g.drawString(Utilities.format(maxValue), 2, 10);
				g.drawString(Utilities.format(minValue), 2, getHeight() - 13);
			}
			g.drawString(Utilities.format(times[first]), 2, getHeight() - 2);
			FontRenderContext ctx = g.getFontRenderContext();
			String s2 = Utilities.format(times[last]);
			g.drawString(s2, maxX - (int) g.getFont().getStringBounds(s2, ctx).getWidth() - 2, getHeight() - 2);
			g.setClip(null);
		}

		/* MouseListener */
		@Override
		public final void mousePressed(MouseEvent e) {
		}

		@Override
		public final void mouseReleased(MouseEvent e) {
		}

		@Override
		public final void mouseClicked(MouseEvent e) {
		}

		@Override
		public final void mouseEntered(MouseEvent e) {
		}

		@Override
		public final void mouseExited(MouseEvent e) {
		}

	} // HistoryChart
} // ParameterPanel
