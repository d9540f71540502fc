package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.draw.DrawVisitor;
import com.xj.anylogic.engine.internal.draw.RendererProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The drawing area of a presentation. It draws the shown presentable at the current zoom and
 * offsets, pans with the mouse, zooms with the wheel and passes clicks to the model. Screen
 * coordinates are <code>(model + offset) * zoom</code>. It also holds the control manager, the
 * parameter panels (notes) and the 3D renderer's draw visitor, if a renderer is available.
 */
public final class Panel extends JPanel {
    
    private static final long serialVersionUID = -2460316346426738271L;
    
    /** Frame rate and bounds of the adaptive delay, in milliseconds. */
    private static final double DEFAULT_FRAME_RATE = 25.0;
    
    private static final int MIN_ADAPTIVE_DELAY = 10;
    
    private static final int MAX_ADAPTIVE_DELAY = 2000;
    
    /** Tick of view animations, in milliseconds. */
    private static final int ANIMATION_TICK = 20;
    
    /** Duration of an animated zoom, in milliseconds. */
    private static final int ZOOM_ANIMATION_TIME = 200;
    
    private final Presentation presentation;
    
    private final ShapeControlManager shapeControlManager;
    
    private Experiment<?> experiment;
    
    private Presentable presentable;
    
    private double offsetX = 0.0;
    
    private double offsetY = 0.0;
    
    private double zoom = 1.0;
    
    private boolean panningEnabled = true;
    
    /**
     * True while a snapshot is written or read; nothing is drawn then.
     */
    volatile boolean snapshotInProgress = false;
    
    private double frameRate = DEFAULT_FRAME_RATE;
    
    private boolean frameManagementAdaptive = false;
    
    private double frameManagementBalance = 1.0;
    
    /** Enabled animation parameters as bits: 1 = anti-aliasing, 2 = enhanced animation. */
    private int animationParameters = 1;
    
    private volatile long frameCount = 0L;
    
    private final Timer frameTimer;
    
    private Timer animationTimer;
    
    private transient DrawVisitor drawVisitor;
    
    /** Whether the draw visitor renders into an image buffer (no shaders). */
    private boolean useImageBuffer = false;
    
    private int pressX;
    
    private int pressY;
    
    private boolean dragged;
    
    Panel(Presentation presentation) {
        super(null);
        this.presentation = presentation;
        this.shapeControlManager = new ShapeControlManager(this);
        setBackground(Color.WHITE);
        setOpaque(true);
        frameTimer = new Timer(delayOf(frameRate), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateView();
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressX = e.getX();
                pressY = e.getY();
                dragged = false;
            }
            
            @Override
            public void mouseDragged(MouseEvent e) {
                if (!panningEnabled || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                dragged = true;
                setCursor(Presentation.moveCursor);
                setOffsets(offsetX + (e.getX() - pressX) / zoom, offsetY + (e.getY() - pressY) / zoom);
                pressX = e.getX();
                pressY = e.getY();
                updateView();
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                if (dragged) {
                    setCursor(Presentation.defaultCursor);
                    presentation.getToolBar().update(true);
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    click(e.getX() / zoom - offsetX, e.getY() / zoom - offsetY);
                }
            }
            
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                int rotation = e.getWheelRotation();
                if (rotation != 0) {
                    // Rolling the wheel away from the user zooms in.
                    presentation.zoomBy(Math.abs(rotation), rotation < 0);
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
    }
    
    /**
     * Rounds a view offset to whole model units.
     */
    static double roundOffset(double offset) {
        return Math.rint(offset);
    }
    
    /**
     * Returns the presentation this panel belongs to.
     */
    public Presentation getPresentation() {
        return presentation;
    }
    
    /**
     * Returns the manager of the controls (buttons, charts...) shown on this panel.
     */
    public ShapeControlManager getShapeControlManager() {
        return shapeControlManager;
    }
    
    /**
     * Returns the draw visitor of the 3D renderer, or null when no renderer is available.
     */
    public DrawVisitor getDrawVisitor() {
        if (drawVisitor == null && RendererProvider.isAvailable()) {
            drawVisitor = RendererProvider.getVisitor(useImageBuffer);
        }
        return drawVisitor;
    }
    
    /**
     * Switches the 3D renderer to image-buffer rendering, which uses no shaders.
     */
    final void disableShaders() {
        if (useImageBuffer) {
            return;
        }
        useImageBuffer = true;
        if (drawVisitor != null) {
            drawVisitor.end();
            drawVisitor = null;
        }
        updateView();
    }
    
    final void setExperiment(Experiment<?> experiment) {
        this.experiment = experiment;
        if (presentable == null) {
            presentable = experiment;
        }
    }
    
    /**
     * Starts the frames.
     */
    final void initialize() {
        frameTimer.start();
    }
    
    /**
     * Stops the frames and animations, drops the notes and ends the renderer.
     */
    final void release() {
        frameTimer.stop();
        if (animationTimer != null) {
            animationTimer.stop();
        }
        for (ParameterPanel note : getNotes()) {
            note.deactivate();
            remove(note);
        }
        if (drawVisitor != null) {
            drawVisitor.end();
            drawVisitor = null;
        }
    }
    
    /**
     * Returns the presentable shown.
     */
    public Presentable getPresentable() {
        return presentable;
    }
    
    /**
     * Shows the given presentable; notes of other presentables are hidden meanwhile.
     */
    final void switchTo(Presentable presentable) {
        this.presentable = presentable;
        for (ParameterPanel note : getNotes()) {
            note.setVisible(note.getPresentable() == presentable);
        }
        repaint();
    }
    
    /**
     * Returns to the home view: zoom 1 at the model origin.
     */
    final void goHome() {
        stopAnimation();
        zoom = 1.0;
        offsetX = 0.0;
        offsetY = 0.0;
        updateView();
    }
    
    /**
     * Redraws the panel and refreshes the visible notes and the 3D windows.
     */
    final void updateView() {
        for (ParameterPanel note : getNotes()) {
            if (note.isVisible()) {
                note.refreshContent();
            }
        }
        if (shapeControlManager.hasWindow3D()) {
            shapeControlManager.refreshWindows3D();
        }
        repaint();
    }
    
    private List<ParameterPanel> getNotes() {
        List<ParameterPanel> notes = new ArrayList<ParameterPanel>();
        for (Component c : getComponents()) {
            if (c instanceof ParameterPanel) {
                notes.add((ParameterPanel)c);
            }
        }
        return notes;
    }
    
    final double getOffsetX() {
        return offsetX;
    }
    
    final double getOffsetY() {
        return offsetY;
    }
    
    final double getZoom() {
        return zoom;
    }
    
    final void setOffsets(double offsetX, double offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        repaint();
    }
    
    final void setZoom(double zoom) {
        this.zoom = zoom;
        repaint();
    }
    
    /**
     * Changes the zoom keeping the model point at the centre of the panel in place.
     * 
     * @param animated whether the change is animated
     */
    final void zoomTo(double newZoom, boolean animated) {
        double cx = getWidth() / 2.0;
        double cy = getHeight() / 2.0;
        double x = cx / newZoom - (cx / zoom - offsetX);
        double y = cy / newZoom - (cy / zoom - offsetY);
        animateTo(x, y, newZoom, animated ? ZOOM_ANIMATION_TIME : 0);
    }
    
    /**
     * Moves the view so that the model point (x, y) is at the top-left corner, over the given
     * time in milliseconds. A NaN coordinate keeps the current one. Any thread may call this.
     */
    final void setViewAnimated(final double x, final double y, final int time) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setViewAnimated(x, y, time);
                }
            });
            return;
        }
        animateTo(Double.isNaN(x) ? offsetX : -x, Double.isNaN(y) ? offsetY : -y, zoom, time);
    }
    
    private void animateTo(final double toX, final double toY, final double toZoom, final int time) {
        stopAnimation();
        if (time <= 0) {
            offsetX = toX;
            offsetY = toY;
            zoom = toZoom;
            updateView();
            return;
        }
        final double fromX = offsetX;
        final double fromY = offsetY;
        final double fromZoom = zoom;
        final long start = System.currentTimeMillis();
        animationTimer = new Timer(ANIMATION_TICK, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                double f = Math.min(1.0, (System.currentTimeMillis() - start) / (double)time);
                offsetX = fromX + (toX - fromX) * f;
                offsetY = fromY + (toY - fromY) * f;
                zoom = fromZoom + (toZoom - fromZoom) * f;
                if (f >= 1.0) {
                    stopAnimation();
                    presentation.getToolBar().update(true);
                }
                updateView();
            }
        });
        animationTimer.start();
    }
    
    private void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.stop();
            animationTimer = null;
        }
    }
    
    final void setPanningEnabled(boolean enabled) {
        panningEnabled = enabled;
    }
    
    final boolean isPanningEnabled() {
        return panningEnabled;
    }
    
    /**
     * Converts a model x coordinate to a panel pixel.
     */
    final int xToScreen(double x) {
        return (int)Math.round((x + offsetX) * zoom);
    }
    
    /**
     * Converts a model y coordinate to a panel pixel.
     */
    final int yToScreen(double y) {
        return (int)Math.round((y + offsetY) * zoom);
    }
    
    // FRAMES -------------------------------------------------------------------------------------
    
    /**
     * Adaptive frame management draws frames as often as the balance allows: the pause between
     * frames is the last drawing time multiplied by the balance.
     */
    final void setFrameManagementAdaptive(boolean adaptive) {
        frameManagementAdaptive = adaptive;
        if (!adaptive) {
            frameTimer.setDelay(delayOf(frameRate));
        }
    }
    
    final boolean isFrameManagementAdaptive() {
        return frameManagementAdaptive;
    }
    
    final double getFrameManagementBalance() {
        return frameManagementBalance;
    }
    
    final void setFrameManagementBalance(double balance) {
        frameManagementBalance = balance;
    }
    
    /**
     * Returns the fixed frame rate in frames per second.
     */
    final double getFrameRate() {
        return frameRate;
    }
    
    final void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
        if (!frameManagementAdaptive) {
            frameTimer.setDelay(delayOf(frameRate));
        }
    }
    
    private static int delayOf(double frameRate) {
        return (int)Math.round(1000.0 / frameRate);
    }
    
    /**
     * Returns the number of frames drawn so far.
     */
    final long getFrameCount() {
        return frameCount;
    }
    
    /**
     * Enables an animation parameter: 1 = anti-aliasing, 2 = enhanced animation.
     */
    final void setAnimationParameterEnabled(int parameter, boolean enabled) {
        animationParameters = enabled ? animationParameters | parameter : animationParameters & ~parameter;
        repaint();
    }
    
    final boolean isAnimationParameterEnabled(int parameter) {
        return (animationParameters & parameter) != 0;
    }
    
    // DRAWING AND CLICKS --------------------------------------------------------------------------
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        final Presentable p = presentable;
        final Experiment<?> exp = experiment;
        if (p == null || exp == null || snapshotInProgress) {
            return;
        }
        long start = System.nanoTime();
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            if (isAnimationParameterEnabled(1)) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            if (isAnimationParameterEnabled(2)) {
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            }
            g2.scale(zoom, zoom);
            g2.translate(offsetX, offsetY);
            // Controls confirmed while drawing stay on the panel; the others are removed after.
            shapeControlManager.deactivateAll();
            synchronized (exp.getMutexRead_xjal()) {
                p.drawPresentation(this, g2, true);
            }
            shapeControlManager.updateControls();
        } finally {
            g2.dispose();
        }
        frameCount++;
        if (frameManagementAdaptive) {
            int delay = (int)Math.round((System.nanoTime() - start) / 1e6 * frameManagementBalance);
            frameTimer.setDelay(Math.max(MIN_ADAPTIVE_DELAY, Math.min(MAX_ADAPTIVE_DELAY, delay)));
        }
    }
    
    /**
     * Passes a click at the model point to the shown presentable, on the model action queue
     * under both model mutexes, then refreshes the presentation.
     */
    private void click(final double x, final double y) {
        final Presentable p = presentable;
        final Experiment<?> exp = experiment;
        if (p == null || exp == null) {
            return;
        }
        exp.mutexModelActionQueue.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (exp.getMutexWrite_xjal()) {
                    synchronized (exp.getMutexRead_xjal()) {
                        p.onClickPresentationAt(x, y, true);
                    }
                }
                presentation.refresh();
            }
        });
    }
    
    // SNAPSHOT DATA -------------------------------------------------------------------------------
    
    /**
     * Writes the notes (parameter panels): the list of their presentables, then the list of their
     * states. {@link #restore(List, List)} takes both lists back.
     */
    final void write(ObjectOutputStream out) throws IOException {
        ArrayList<Presentable> owners = new ArrayList<Presentable>();
        ArrayList<ParameterPanel.PanelState> states = new ArrayList<ParameterPanel.PanelState>();
        for (ParameterPanel note : getNotes()) {
            owners.add(note.getPresentable());
            states.add(note.toState());
        }
        out.writeObject(owners);
        out.writeObject(states);
    }
    
    /**
     * Replaces the notes with the ones saved by {@link #write(ObjectOutputStream)}.
     * 
     * @param notePresentables the presentables of the notes
     * @param noteStates the states of the notes, in the same order
     */
    @SuppressWarnings("rawtypes")
    final void restore(List notePresentables, List noteStates) {
        for (ParameterPanel note : getNotes()) {
            note.deactivate();
            remove(note);
        }
        if (notePresentables != null && noteStates != null) {
            for (int i = 0; i < notePresentables.size() && i < noteStates.size(); i++) {
                ParameterPanel note = ParameterPanel.fromState(this, (Presentable)notePresentables.get(i),
                        (ParameterPanel.PanelState)noteStates.get(i));
                note.setVisible(note.getPresentable() == presentable);
            }
        }
        updateView();
    }
}
