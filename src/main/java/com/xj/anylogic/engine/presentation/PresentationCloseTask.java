package com.xj.anylogic.engine.presentation;

import javax.swing.SwingUtilities;

/**
 * Closes the presentation window when close() was called off the event dispatch thread or with a
 * model mutex held. It runs on the model execution queue and only posts the close to the event
 * dispatch thread: waiting there would block the queue flush that the close itself performs.
 */
final class PresentationCloseTask implements Runnable {
    
    private final Presentation presentation;
    
    PresentationCloseTask(Presentation presentation) {
        this.presentation = presentation;
    }
    
    @Override
    public final void run() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                presentation.closeWindow();
            }
        });
    }
}
