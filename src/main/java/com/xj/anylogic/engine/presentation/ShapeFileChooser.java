package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.BitFlags;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.ExtensionFileFilter;
import com.xj.anylogic.engine.internal.support.ModelFileChooser;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Displays an edit box together with a button
 * which is used to show a file dialog.
 */
public class ShapeFileChooser extends ShapeControl implements ActionListener {
	private static final long serialVersionUID = -308716378090717778L;

	private final String dialogTitle;
	private final int chooserType;
	private final String[][] filters;

	/**
	 * Chooser type for opening a file
	 */
	public static final int TYPE_OPEN = 0;
	/**
	 * Chooser type for saving a file
	 */
	public static final int TYPE_SAVE = 1;
	
	/**
	 * Holds the text as of the last commitValue, so it can lag behind the text field. action()
	 * passes this value, not the current text.
	 */
	public String value;
	
	private JTextField textField = new JTextField();
	private JButton browseButton = new JButton("...");
	/**
	 * This panel is the component handed to ShapeControlManager. It holds the text field in the
	 * centre and the browse button on the east side.
	 */
	private JPanel panel = new JPanel(new BorderLayout()) {
		private static final long serialVersionUID = 2430256339117695993L;
		
		private ShapeFileChooser owner;
		
        @Override
		public final void setBounds(int x, int y, int width, int height){
            // Validates after a bounds change so the text field and button are laid out for the
            // new size.
            super.setBounds(x, y, width, height);
            validate();
        }
        
        /**
		 * Enables or disables this component, as well as its nested components.
		 * 
		 * @param enabled a boolean value, where true enables the component and false disables it
		 * @see Component#setEnabled(boolean)
		 */
		@Override
		public final void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			
			// Nested components follow the panel, so a disabled chooser also disables its browse
			// button.
			for(Component c: getComponents())
				c.setEnabled(enabled);
		}
	};

	/**
	 * Constructs the control with specified properties.
	 *
	 * @param p presentable element which contains the control
	 * @param vis whether the control should be visible
	 * @param x Generic Shape bounds property
	 * @param y Generic Shape bounds property
	 * @param width Generic Shape bounds property
	 * @param height Generic Shape bounds property
	 * @param fillColor fill color of the control
	 * @param lineColor border color of the control
	 * @param font font to draw the contents of the control
	 * @param title the title of the file chooser dialog
	 * @param chooserType either {@link #TYPE_OPEN} or {@link #TYPE_SAVE}
	 * @param filters 2D array of strings describing the file filters
	 */
	public ShapeFileChooser(Presentable p, boolean vis, int x, int y, int width, int height, Color fillColor, Color lineColor, Font font, 
			String title, int chooserType, String[][] filters) {
		super(p, vis, x, y, width, height);

		applyFillColor(textField, fillColor);
		applyLineColor(textField, lineColor);
		textField.setFont(font);
		this.dialogTitle = title;
		this.chooserType = chooserType;
		this.filters = filters;
		
		buildLayout();

		// When the engine's BitFlags size mask is 0, construction fails with a RuntimeException
		// after the layout is built.
		if (((BitFlags) presentable.getEngine().getVMethods()).getSizeMask() == 0) {
			final RuntimeException e = new RuntimeException(String.format(Messages.CONTROL_UNAVAILABLE_FORMAT, getClass().getSimpleName()));
			StackTraceElement[] stack = e.getStackTrace();
			// The trace is cut to its last element. For example, a five-frame trace keeps only
			// stack[4]. An empty trace is kept as it is.
			e.setStackTrace(stack.length > 0 // Exclude constructor from stack for clarity
                    ? new StackTraceElement[] {stack[stack.length - 1]}
                    : stack);
			throw e;
		}
	}
	
	@Override
	public void action() {
		presentable.executeShapeControlAction(shapeIndex, itemIndex, value);
	}

	/**
	 * @return this shape control's JComponent to be embedded in a {@link JPanel}
	 */
	@Override
	public JComponent getJComponent() {
		return panel;
	}
	
	private void buildLayout() {
		// The text field is read-only, so the text changes only through setValue or the file
		// dialog.
		textField.setEditable(false);
		
		browseButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		browseButton.addActionListener(this);
		
		// The panel is made non-opaque only when the text field is non-opaque. The background is
		// copied in either case.
		if(!textField.isOpaque())
			panel.setOpaque(textField.isOpaque());
		panel.setBackground(textField.getBackground());
		
		panel.add(textField, BorderLayout.CENTER);
		panel.add(browseButton, BorderLayout.EAST);
	}
	
	@Override
	public void setValueToDefault() {
		setValue(presentable.getShapeControlDefaultValueString(shapeIndex, itemIndex));
	}
	
	/**
	 * Sets the text of this file chooser
	 * @param value the text to be set
	 */
	public void setValue(String value) {
		setValue(value, false);
	}
	
	/**
	 * Sets the text of this file chooser
	 * @param value the text to be set
	 * @param fireActionListener whether the action should be fired right away
	 */
	public void setValue(String value, boolean fireActionListener) {
		// The action is deferred unless fireActionListener is true. deferAction is always cleared
		// again before returning.
		deferAction = !fireActionListener;

		settingValue = true; // Block other set..Value firings
		// null is shown as empty text.
		if(value != null)
			textField.setText(value);
		else
			textField.setText("");
		fireValueChanged();
		settingValue = false;

		deferAction = false;
	}

	/**
	 * Returns the text currently specified in this file chooser
	 * @return the text in the chooser
	 */
	public String getValue() {
		return textField.getText();		
	}
	
    ShapeFileChooser(Presentable p, int i, int j) {
        super(p, i, j);
        
        applyFillColor(textField, p.getShapeFillColor(i, j));
        applyLineColor(textField, p.getShapeLineColor(i, j));
        textField.setFont(p.getShapeFont(i, j));
        dialogTitle = EngineSupport.toText(p.getShapeText(i, j));
        chooserType = p.getShapeControlType(i, j);
        filters = p.getShapeControlTexts2D(i, j);
        
		buildLayout();
		// Unlike the public constructor, this one loads the default value before the size-mask
		// check.
		setValueToDefault();
		
		if (((BitFlags) presentable.getEngine().getVMethods()).getSizeMask() == 0) {
			final RuntimeException e = new RuntimeException(String.format(Messages.CONTROL_UNAVAILABLE_FORMAT, getClass().getSimpleName()));
			StackTraceElement[] stack = e.getStackTrace();
			e.setStackTrace(stack.length > 0 // Exclude constructor from stack
					? new StackTraceElement[] { stack[stack.length - 1] } : stack);
			throw e;
		}
    }
    
    @Override
    final void commitValue() {
    	// value must be copied from the text field before the superclass commit runs.
    	this.value = getValue();
    	super.commitValue();
    }

	/**
	 * Shows a file dialog
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		ModelFileChooser newFileDialogWrapper = new ModelFileChooser();
		
        newFileDialogWrapper.setDialogTitle(dialogTitle);

        File selectedFile = new File(getValue());
        // If the current text names no existing file, the dialog opens with no preselected file or
        // filter.
        if (!selectedFile.exists()) {
			selectedFile = null;
		}
        ExtensionFileFilter selectedFileFilter = null;
        
		// Each row supplies two strings, [0] and [1]. When several filters accept the current
		// file, the last one is selected.
		for (int i = 0; i < filters.length; i++) {
			ExtensionFileFilter filter = new ExtensionFileFilter(filters[i][0], filters[i][1]);
			newFileDialogWrapper.addFileFilter(filter);
			if (selectedFile != null && filter.accept(selectedFile)) {
				selectedFileFilter = filter;
			}
		}
		// Only the listed filters are offered.
		newFileDialogWrapper.setAcceptAllFileFilterUsed(false);
		
		if(selectedFileFilter != null)
			newFileDialogWrapper.setFileFilter(selectedFileFilter);
		
		if(selectedFile != null)
			newFileDialogWrapper.setSelectedFile(selectedFile);

		// Any chooser type other than TYPE_OPEN shows the save dialog.
		int option = -1;
		if (chooserType == TYPE_OPEN) {
			option = newFileDialogWrapper.showOpenDialog(getJComponent());
		} else {
			option = newFileDialogWrapper.showSaveDialog(getJComponent());
		}
		// Only APPROVE_OPTION updates the text. Any other result leaves it unchanged.
		if (option == JFileChooser.APPROVE_OPTION) {
			File selection = newFileDialogWrapper.getSelectedFile();
			// When saving under an extension filter, the selection is passed through withExtension
			// before it is stored.
			if (chooserType == TYPE_SAVE
					&& newFileDialogWrapper.getFileFilter() instanceof ExtensionFileFilter) {
				selection = ((ExtensionFileFilter)newFileDialogWrapper.getFileFilter()).withExtension(selection);
			}
			textField.setText(selection.getAbsolutePath());
			// Unlike setValue, this fires without setting settingValue or deferAction.
			fireValueChanged();
		}
	}
}
