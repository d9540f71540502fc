package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * The application window of a presentation. Closing it closes the presentation, after a
 * confirmation when {@link Presentation#setConfirmWindowClose(boolean)} asked for one.
 */
final class PresentationFrame extends JFrame {
    
    private static final long serialVersionUID = 6215947180651466617L;
    
    PresentationFrame(final Presentation presentation, String title) {
        super(title);
        // The window is disposed by the presentation's shutdown, not by Swing.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (presentation.confirmWindowClose && JOptionPane.showConfirmDialog(PresentationFrame.this,
                        Messages.CLOSE_WINDOW_CONFIRMATION, Messages.CONFIRMATION_TITLE, JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
                presentation.close();
            }
        });
    }
}
