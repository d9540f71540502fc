package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Status bar section showing the progress of several parallel runs, one thin bar each.
 */
final class ProgressPanel extends JComponent {
    
    private static final long serialVersionUID = -7265730307418420367L;
    
    /** Repaint period while a timer is set, in milliseconds. */
    private static final long PERIOD = 500L;
    
    private volatile double[] progresses = new double[0];
    
    private TimerTask repaintTask;
    
    ProgressPanel() {
        setMinimumSize(new Dimension(50, 15));
        setPreferredSize(new Dimension(100, 15));
        setMaximumSize(new Dimension(100, 15));
    }
    
    /**
     * Repaints on the given timer from now on; null stops repainting.
     */
    final synchronized void setTimer(Timer timer) {
        if (repaintTask != null) {
            repaintTask.cancel();
            repaintTask = null;
        }
        if (timer != null) {
            repaintTask = new TimerTask() {
                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            repaint();
                        }
                    });
                }
            };
            timer.schedule(repaintTask, 0L, PERIOD);
        }
    }
    
    /**
     * Sets the progress of each run, from 0 to 1; a negative value means the run shows none.
     */
    final void setProgresses(double[] progresses) {
        this.progresses = progresses.clone();
        repaint();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        double[] values = progresses;
        int n = values.length;
        if (n == 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        int rowHeight = Math.max(1, h / n);
        for (int i = 0; i < n && i * rowHeight < h; i++) {
            int y = i * rowHeight;
            g.setColor(Color.LIGHT_GRAY);
            g.drawRect(0, y, w - 1, rowHeight - 1);
            if (values[i] >= 0) {
                g.setColor(UtilitiesColor.SLATE_GRAY);
                g.fillRect(1, y + 1, (int)Math.round((w - 2) * Math.min(1.0, values[i])), rowHeight - 2);
            }
        }
    }
}
