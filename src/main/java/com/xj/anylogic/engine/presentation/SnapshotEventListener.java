package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.BitFlags;
import com.xj.anylogic.engine.internal.support.Messages;

/**
 * Слушатель для события в процессе создания или загрузки снапшота
 * визуализации.
 */
public class SnapshotEventListener {

    // region FIELDS
    /**
     * Презентация, к которой привязан слушатель. По умолчанию {@code null}.
     */
    private volatile Presentation presentation = null;
    /**
     * Если {@code true} - слушатель одноразовый. Если {@code false} - постоянный.
     */
    private final boolean oneShot;
    // endregion


    // region CONSTRUCTORS
    /**
     * Создает постоянный слушатель.
     * 
     * @see #SnapshotEventListener(boolean)
     */
    public SnapshotEventListener() {
        this(false);
     }

    /**
     * Создает слушатель.
     * 
     * @param oneShot
     *            если {@code true}, то одноразовый, иначе постоянный.
     * @see #SnapshotEventListener()
     */
    public SnapshotEventListener(boolean oneShot) {
        this.oneShot = oneShot;
     }
    // endregion


    // region EVENTS
    /**
     * Срабатывает после загрузки визуализации из снапшота.
     * 
     * @param path
     *            путь к файлу снапшота
     */
    public void snapshotLoaded(String path) {
    }

    /**
     * Срабатывает после создания снапшота визуализации
     * 
     * @param path
     *            путь к файлу снапшота
     */
    public void snapshotSaved(String path) {
    }

    /**
     * Срабатывает при возникновении ошибки в процессе создания или загрузки
     * снапшота.
     * 
     * @param path
     *            путь к файлу снапшота
     * @param e
     *            исключение
     */
    public void errorOccured(String path, Throwable e) {
    }
    // endregion


    // region GLUE
    /**
     * Уведомляет слушателя о загрузке визуализации.
     */
    final void notifyLoaded(String path) {
        // A one-shot listener is removed before its callback runs, so it is removed even if the
        // callback throws.
        if (this.oneShot && this.presentation != null) {
            this.presentation.removeSnapshotEventListener(this);
         }
        // Anything the callback throws is reported and printed, and never reaches the caller.
        try {
            this.snapshotLoaded(path);
        } catch (Throwable e) {
            EngineSupport.logError(e);
            e.printStackTrace();
         }
     }

    /**
     * Уведомляет слушателя о сохранении снапшота.
     */
    final void notifySaved(String path) {
        if (this.oneShot && this.presentation != null) {
            this.presentation.removeSnapshotEventListener(this);
         }
        try {
            this.snapshotSaved(path);
        } catch (Throwable e) {
            EngineSupport.logError(e);
            e.printStackTrace();
         }
     }

    /**
     * Уведомляет слушателя об ошибке. Если слушатель одноразовый, то удаляется
     * из списков.
     */
    final void notifyError(String path, Throwable e) {
        // This follows the same order as notifyLoaded: removal comes first, then the guarded
        // callback.
        if (this.oneShot && this.presentation != null) {
            this.presentation.removeSnapshotEventListener(this);
         }
        try {
            this.errorOccured(path, e);
        } catch (Throwable f) {
            EngineSupport.logError(f);
            f.printStackTrace();
         }
     }

    /**
     * Привязывает слушателя к презентации. Если движок этого не допускает,
     * выбрасывает {@link RuntimeException} с укороченной трассировкой стека.
     */
    final void attach(Presentation presentation) {
        // Attaching is refused when the size mask is zero. In that case the listener stays
        // unbound.
        if (0 == ((BitFlags) presentation.getExperiment().getEngine().getVMethods()).getSizeMask()) {
            RuntimeException e;
            final StackTraceElement[] see = (e = new RuntimeException(Messages.SNAPSHOT_LISTENER_ERROR)).getStackTrace();
            // The trace is cut to its outermost frame, or left empty when there are no frames.
            e.setStackTrace((see.length > 0) ? new StackTraceElement[]{see[see.length - 1]} : see);
            throw e;
         }
        // This field is volatile because the notify methods read it to detach a one-shot listener.
        this.presentation = presentation;
     }
    // endregion


 }
