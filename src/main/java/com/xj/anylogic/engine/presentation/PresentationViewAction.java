package com.xj.anylogic.engine.presentation;

/**
 * Queued view change: moves the panel's view to the given point over the given time.
 */
final class PresentationViewAction implements Runnable {
    
    private final Presentation presentation;
    private final double x;
    private final double y;
    private final int time;
    
    PresentationViewAction(Presentation presentation, double x, double y, int time) {
        this.presentation = presentation;
        this.x = x;
        this.y = y;
        this.time = time;
    }
    
    @Override
    public final void run() {
        presentation.getPanel().setViewAnimated(x, y, time);
    }
}
