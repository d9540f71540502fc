package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.draw.DrawVisitor;
import com.xj.anylogic.engine.internal.draw.IndexCommand;
import com.xj.anylogic.engine.internal.draw.Matrix3D;
import com.xj.anylogic.engine.internal.draw.RendererProvider;
import com.xj.anylogic.engine.internal.draw.RotationController3D;
import com.xj.anylogic.engine.internal.draw.SceneCommand;
import com.xj.anylogic.engine.internal.draw.SpriteCommand;
import com.xj.anylogic.engine.internal.presentation.Element3DContainer;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ShapeWindow3D extends ShapeControl implements Element3DContainer {



    // region CONSTANTS
    private static final long serialVersionUID = 5155198611064814913L;
    /**
     * Навигация отключена. Камеру нельзя вращать и перемещать вручную.
     */
    public static final int NAVIGATION_NONE = 0x0;
    /**
     * Полная навигация. Возможно изменение направления и перемещение камеры.
     */
    public static final int NAVIGATION_FULL = 0x1;
    /**
     * Навигация ограничена: без присоединённой камеры высота камеры
     * не опускается ниже нуля.
     */
    public static final int NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO = 0x2;
    /**
     * Поддержка только вращения.
     * 
     * @see #setCamera(Camera3D,boolean)
     */
    public static final int NAVIGATION_ROTATION_ONLY = 0x3;
    // endregion


    // region FIELDS
    /** Текущие параметры камеры, передаваемые в отрисовку. */
    private final Camera3D defaultCamera = new Camera3D();
    /** Присоединённая камера (если не {@code null}). */
    private Camera3D camera;
    /**
     * Отметка о том, что трансформация изменилась и требует
     * корректировки.
     */
    private boolean transformDirty = false;
    /**
     * Момент времени для снимка камеры.
     */
    private long timestamp = 0;

    /**
     * View.
     */
    private transient JPanel panel;
    /** Контроллер вращения (UI). */
    private transient RotationController3D rotationController;
    /** Матрица для {@link #camera}. */
    private transient Matrix3D transform;
    /**
     * Режим навигации.
     */
    private int navigationMode;
    /** Флаг обновления режима навигации. */
    private boolean navigationChanged;
    // endregion


    // region CONSTRUCTORS
    public ShapeWindow3D(Presentable owner, boolean visible, int x, int y, int width, int height, int navigation) {
        // The component fields are created before anything else so that the panel exists even if
        // the navigation check below throws.
        super(owner, visible, x, y, width, height);
        this.createComponents();
        // False at start, so refresh does not resend the initial mode; setShown sends it with
        // CREATE instead.
        this.navigationChanged = false;
        // Only 0 to 3 are accepted; for example 4 or -1 throws before the mode is stored.
        ShapeWindow3D.checkNavigationMode(navigation);
        this.navigationMode = navigation;
    }
    // endregion


    // region CONTROL
    @Override
	public final void action() {
    }

    @Override
	public JComponent getJComponent() {
        return this.panel;
    }

    @Override
	public final void setValueToDefault() {
    }
    // endregion


    // region REFRESH
    /**
     * Передаёт изменения режима навигации и камеры в отрисовку, если окно видимо.
     */
    final void updateTransforms() {
        // Nothing is sent while hidden or without a draw visitor, and the flags stay set, so the
        // pending change goes out on a later refresh.
        if (this.visible(false)) {
            final DrawVisitor drawVisitor;
            if ((drawVisitor = this.presentable.getPresentation().getPanel().getDrawVisitor()) != null) {
                if (this.navigationChanged) {
                    // The flag is cleared before sending, so each mode change is sent at most
                    // once.
                    this.navigationChanged = false;
                    drawVisitor.sendNavigationMode(this.createIndexCommand());
                 }
                if (this.camera != null) {
                    // With an attached camera, a send happens only when applyCamera returns
                    // true; notifyVisitor treats false as no change.
                    if (this.applyCamera(this.camera, this.transform)) {
                        drawVisitor.sendCamera(this.createSpriteCommand());
                     }
                } else {
                    if (this.transformDirty) {
                        this.transformDirty = false;
                        drawVisitor.sendCamera(this.createSpriteCommand());
                     }
                }
             }
         }
     }
    // endregion


    // region NAVIGATION
    /**
     * Устанавливает режим навигации. Если камера присоединена, сохраняется
     * только {@link #NAVIGATION_ROTATION_ONLY}, остальные режимы заменяются на
     * {@link #NAVIGATION_NONE}.
     * 
     * @param mode
     *            новый режим
     * @see #NAVIGATION_FULL
     * @see #NAVIGATION_NONE
     * @see #NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO
     * @throws IllegalArgumentException
     *             если передается недопустимый режим
     * @see #setCamera
     */
    public void setNavigationMode(int mode) {
        // valid?
        ShapeWindow3D.checkNavigationMode(mode);

        // With an attached camera, every mode except ROTATION_ONLY becomes NONE; for example FULL
        // turns into NONE. The equality check below compares this adjusted value.
        if ((this.camera != null) && (mode != ShapeWindow3D.NAVIGATION_ROTATION_ONLY)) {
            mode = ShapeWindow3D.NAVIGATION_NONE;
         }

        // any change?
        if (mode == this.navigationMode) {
            return;
         }
        // update
        this.navigationMode = mode;
        // make valid
        this.clampNavigation();
        // notify
        this.navigationChanged = true;
    }

    /**
     * The four constants are the only valid values, and any other int is rejected.
     */
    private static void checkNavigationMode(int mode) {
        if ((mode != ShapeWindow3D.NAVIGATION_NONE) &&
            (mode != ShapeWindow3D.NAVIGATION_FULL) &&
            (mode != ShapeWindow3D.NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO) &&
            (mode != ShapeWindow3D.NAVIGATION_ROTATION_ONLY)) {
            throw EngineSupport.wrap(new IllegalArgumentException(Messages.INVALID_NAVIGATION_MODE));
         }
     }

    /**
     * Устанавливает параметры камеры окна без присоединения камеры.
     * 
     * @param camera
     *            параметры камеры
     * @see #setNavigationMode
     */
    public void setCamera(Camera3D camera) {
        this.setCamera(camera, false);
    }

    /**
     * @param camera
     *            параметры камеры
     * @param attach
     *            {@code true} присоединить камеру к окну. Режим навигации при этом
     *            сбрасывается в {@link #NAVIGATION_NONE}, если он не равен
     *            {@link #NAVIGATION_ROTATION_ONLY}.
     */
    public void setCamera(Camera3D camera, boolean attach) {
        this.setCamera(camera, attach, 0);
    }

    /**
     * @param camera
     *            параметры камеры
     * @param attach
     *            {@code true} присоединить камеру к окну. Режим навигации при этом
     *            сбрасывается в {@link #NAVIGATION_NONE}, если он не равен
     *            {@link #NAVIGATION_ROTATION_ONLY}.
     * @param timestamp
     *            момент времени для снимка камеры; отрицательные значения
     *            заменяются нулём
     */
    public void setCamera(Camera3D camera, boolean attach, long timestamp) {
        // Negative timestamps are stored as 0, so -1 here can only come from the reset in
        // createSpriteCommand.
        this.timestamp = Math.max(0, timestamp); // см. SpriteCommand

        if (attach) {
            // The camera is stored before setNavigationMode, because that method reduces the mode
            // to NONE only when a camera is attached.
            this.camera = camera;
            if (this.navigationMode != ShapeWindow3D.NAVIGATION_ROTATION_ONLY) {
                this.setNavigationMode(ShapeWindow3D.NAVIGATION_NONE);
             }
        } else {
            // The attached camera is cleared first, because clampNavigation acts only when no
            // camera is attached.
            this.camera = null;
            // переносим параметры в текущую камеру
            this.applyCamera(camera, null);
            // теперь можно скорректировать камеру под режим навигации
            this.clampNavigation();
            // а теперь можно и отразить изменения
            this.transformDirty = true;
        }
    }

    /**
     * В режиме {@link #NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO} без присоединённой
     * камеры отражает текущую камеру так, чтобы высота была неотрицательной.
     */
    private void clampNavigation() {
        // The height is mirrored only in LIMITED mode without an attached camera. For example, z =
        // -3 and rotationX = -0.5 become 3 and 0.5; a non-negative rotationX is kept as is.
        if ((this.navigationMode == ShapeWindow3D.NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO)
            && (this.camera == null)
            && (this.defaultCamera.z < 0)) {
            this.defaultCamera.z = -this.defaultCamera.z;
            if (this.defaultCamera.rotationX < 0) {
                this.defaultCamera.rotationX = -this.defaultCamera.rotationX;
             }
            // This marks the reflected camera to be sent on the next refresh.
            this.transformDirty = true;
         }
     }
    // endregion


    // region CALCULATION
    public Camera3D createCamera() {
        // камера берётся у 3D-элемента, если он есть
        if (this.rotationController != null) {
            return this.rotationController.getCamera();
         }
        // иначе копия текущей камеры
        return new Camera3D(this.defaultCamera);
     }

    private boolean applyCamera(final Camera3D camera, final Matrix3D transform) {
        // The result is simply the result of applyTo. A null transform is passed where parameters
        // are only being copied into defaultCamera.
        return camera.applyTo(this.defaultCamera, transform);
     }
    // endregion


    // region RENDER
    private void notifyVisitor() {
        final DrawVisitor drawVisitor;
        if ((drawVisitor = this.presentable.getPresentation().getPanel().getDrawVisitor()) == null) {
            return;
         }
        if (this.navigationChanged) {
            this.navigationChanged = false;
            drawVisitor.sendNavigationMode(this.createIndexCommand());
         }
        if (this.camera != null) { // Predefined
            if (!this.applyCamera(this.camera, this.transform)) {
                return; // нет изменений
             } 
        } else {
            if (!this.transformDirty) {
                return; // нет изменений
             }
            this.transformDirty = false;
         }
        drawVisitor.sendCamera(this.createSpriteCommand());
     }

    private SpriteCommand createSpriteCommand() {
        // The stored timestamp is used only once: after this command it becomes -1 until the next
        // setCamera.
        final long ts = this.timestamp;
        this.timestamp = -1;
        return new SpriteCommand(this,
            ((float) this.defaultCamera.x), 
            ((float) this.defaultCamera.y), 
            ((float) this.defaultCamera.z), 
            this.defaultCamera.rotationX, 
            this.defaultCamera.rotationZ, 
            ts);
     }

    private IndexCommand createIndexCommand() {
        return new IndexCommand(this, 
                                this.navigationMode);
     }
    // endregion


    // region ANY
    @Override
	public Element3D_xjal get3DElement_xjal() {
        return this.rotationController;
     }

    private void attachComponent() {
        if (this.rotationController != null) {
            // The panel holds at most one child, the current controller's component.
            if (this.panel.getComponentCount() > 0) {
                this.panel.removeAll();
             }
            this.panel.add(this.rotationController.getComponent());
            // With no controller, the window panel is taken off the presentation panel and
            // emptied.
            this.presentable.getPresentation().getPanel().add(this.getJComponent());
        } else {
            this.presentable.getPresentation().getPanel().remove(this.getJComponent());
            this.panel.removeAll();
         }
     }

    @Override
	public void set3DElement_xjal(Element3D_xjal element3D_xjal) {
        // нет изменений
        if (element3D_xjal == this.rotationController) {
            // Passing the same element again does nothing, so it is not stopped and restarted.
            return;
         }
        // останавливаем если
        if (this.rotationController != null) {
            // Only when detaching with no attached camera is the element's view copied into
            // defaultCamera, so the window keeps showing the same view.
            if ((element3D_xjal == null) &&
                (this.camera == null)) {
                // переносим параметры камеры элемента в текущую камеру
                this.applyCamera(this.rotationController.getCamera(), null);
             }
            // The old controller is stopped before the field is replaced.
            this.rotationController.stopRotation();
         }
        // подключаемое
        this.rotationController = (RotationController3D) element3D_xjal;
        // устанавливаем в UI
        if (SwingUtilities.isEventDispatchThread()) {
            this.attachComponent();
        } else {
            try {
                // This blocks until the Swing components are rearranged, so startRotation runs
                // after the new component is in place.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
					public final void run() {
                        ShapeWindow3D.this.attachComponent();
                     }
                 });
            } catch (final Exception e) { /* ignore */}
         }
        // запускаем если
        if (this.rotationController != null) {
            this.rotationController.startRotation();
         }
     }
    // endregion


    // region VIEW > 3D
    /**
     * {@inheritDoc}
     */
    @Override
    final void setShown(boolean isVisible) {
        // Repeated calls with the same visibility do nothing.
        if (isVisible == this.isShown()) {
            return;
         }
        // acquire
        final Panel panel = this.presentable.getPresentation().getPanel();
        // clean up since state changed
        if (!isVisible) {
            // When hidden, the component is removed before the renderer is told.
            panel.remove(this.getJComponent());
         }
        // create if shown
        if (isVisible) {
            if (this.rotationController == null) {
                final DrawVisitor drawVisitor;
                if ((drawVisitor = panel.getDrawVisitor()) != null) {
                    // CREATE uses up the stored timestamp through createSpriteCommand. The
                    // navigation mode is sent right after it.
                    drawVisitor.sendEvent(this, SceneCommand.Batch.CREATE, this.createSpriteCommand());
                    drawVisitor.sendNavigationMode(this.createIndexCommand());
                    // Recorded here, as super is not called, so CREATE is not sent again and a
                    // later hide is not skipped.
                    this.shown = true;
                } else {
                    // Without a draw visitor, or when a controller is present, showing falls back
                    // to the base class.
                    super.setShown(isVisible);
                 }
            } else {
                super.setShown(isVisible);
             }
        } else {
            if (this.rotationController != null) {
                final DrawVisitor drawVisitor;
                if ((drawVisitor = panel.getDrawVisitor()) != null) {
                    drawVisitor.sendEvent(this, SceneCommand.Batch.DESTROY, null);
                    this.shown = false;
                } else {
                    super.setShown(isVisible);
                 }
            } else {
                super.setShown(isVisible);
             }
         }
     }

    @Override
    final void updateComponent() {
        // This window has no component state to update, so this always throws.
        throw new UnsupportedOperationException();
     }

    // ----------------------------------------------------------------------
    // READ/WRITE/INIT OBJECT STREAM
    // ----------------------------------------------------------------------

    private void createComponents() {
        this.panel = new WindowPanel();
        // These are transient, so this method also runs after deserialization.
        this.transform = new Matrix3D(true);
     }

    /**
     * Восстанавливает transient-компоненты после десериализации.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // rotationController stays null after reading, and a new element has to be set.
        this.createComponents();
     }

    /**
     * Перед сериализацией переносит текущие параметры камеры в сохраняемую.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        // This copies the current view into defaultCamera, taking the controller's camera when
        // there is one, so the saved state matches the screen.
        this.applyCamera(this.createCamera(), null);
        // и в файл
        out.defaultWriteObject();
     }
    // endregion


    // region NESTED
    /**
     * Panel with message
     */
    private final class WindowPanel extends JPanel {

        // region FIELDS
        private static final long serialVersionUID = -7465988291803090408L;
        // endregion


        // region CONSTRUCTORS
        private WindowPanel() {
            // BorderLayout lets the single attached component fill the panel.
            super(new BorderLayout());
            this.setBackground(Color.black);
         }
        // endregion


        // region COMPONENT
        /**
         * {@inheritDoc}
         */
        @Override
        protected final void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Text baselines sit at one and two line heights; for example, a font height of 14
            // gives 16 px and 32 px.
            final int lineHeight = g.getFontMetrics().getHeight() + 2;
            g.setColor(Color.gray);
            g.drawString(Messages.WINDOW_3D_PLACEHOLDER, 2, lineHeight);
            if (!RendererProvider.isAvailable()) {
                g.setColor(Color.orange);
                g.drawString(Messages.RENDERER_NOT_AVAILABLE, 2, lineHeight << 1);
             }
        }
        // endregion


        // region CHANGES
        /**
         * {@inheritDoc}
         */
        @Override
        public final void setBounds(final int x, final int y, final int width, final int height) {
            boolean sizeChanged;
            // The size is compared before super.setBounds, because afterwards getWidth and
            // getHeight return the new values.
            sizeChanged = ((width != this.getWidth()) || (height != this.getHeight()));
            super.setBounds(x, y, width, height);
            // Only a size change sends RESIZE; a pure move does not.
            if (sizeChanged) {
                final DrawVisitor drawVisitor;
                if ((drawVisitor = ShapeWindow3D.this.presentable.
                    getPresentation().getPanel().getDrawVisitor()) != null) {
                    drawVisitor.sendEvent(
                        ShapeWindow3D.this, SceneCommand.Batch.RESIZE, 
                        null);
                 }
             }
         }
        // endregion

     }
    // endregion

 }
