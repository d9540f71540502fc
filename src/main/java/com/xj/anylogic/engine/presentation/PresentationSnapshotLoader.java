/*
 * Runs on the calling thread: it reads the snapshot fully first, and only after a successful read
 * stops and destroys the current experiment and installs the new one. The view (experiment on
 * panel and tool bar, presentable, zoom, offsets, notes) is then restored in a runnable posted to
 * the event dispatch thread, which also refreshes and notifies listeners. Panel.snapshotInProgress
 * is set between the successful read and the end of that restore. Any failure before the post is
 * reported through handleError and notifyError, and the method returns.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Holder;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.Version;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Loads a snapshot requested through {@link Presentation#loadSnapshot(String)}; runs on the model
 * execution queue without dialogs (a snapshot of another version is loaded as well), replaces the
 * experiment, restores the view on the event dispatch thread and then tells the snapshot
 * listeners.
 */
final class PresentationSnapshotLoader implements Runnable {
    
    private final Presentation presentation;
    
    private final String fileName;
    
    PresentationSnapshotLoader(Presentation presentation, String fileName) {
        this.presentation = presentation;
        this.fileName = fileName;
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    public final void run() {
        final Panel panel = presentation.getPanel();
        final Holder<Presentable> presentable = new Holder<Presentable>();
        // One- and two-element arrays and holders act as out parameters: the reader fills them and
        // the posted runnable, which can use only final locals, reads them.
        final double[] offsets = new double[2];
        final double[] zoom = new double[1];
        final Holder<List> notePresentables = new Holder<List>();
        final Holder<List> noteStates = new Holder<List>();
        try {
            Experiment<?> old = presentation.getExperiment();
            // Refuses to load while this thread holds either mutex of the current experiment,
            // before anything is read or changed.
            if (Thread.holdsLock(old.getMutexRead_xjal()) || Thread.holdsLock(old.getMutexWrite_xjal())) {
                throw new IllegalStateException(Messages.MODEL_LOCK_HELD);
            }
            File file = new File(fileName);
            Holder<Experiment<?>> experiment = new Holder<Experiment<?>>();
            // Runs without a progress monitor, so no percentage messages; a wrong or unreadable
            // file throws here, while the old experiment is still untouched.
            new PresentationSnapshotReader(presentation, file.length(), new FileInputStream(file),
                    new Holder<Version>(), old.getClass().getName(), new Holder<Engine>(), experiment, presentable,
                    offsets, zoom, notePresentables, noteStates).run(null);
            // Raised only once the read has succeeded, just before the old experiment is stopped.
            panel.snapshotInProgress = true;
            // Stop is called only when the experiment allows it, for example not when it is
            // already stopped.
            if (old.isCommandEnabled(Experiment.STOP)) {
                old.stop();
            }
            old.onDestroy_xjal();
            presentation.experiment = experiment.value;
            experiment.value.registerPresentation_xjal(presentation);
        } catch (Throwable t) {
            // Cleared here because the posted runnable, which would otherwise clear it, is never
            // posted on failure.
            panel.snapshotInProgress = false;
            EngineSupport.handleError(t);
            PresentationSnapshotSaver.notifyError(presentation, fileName, t);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    panel.setExperiment(presentation.experiment);
                    presentation.toolBar.setExperiment(presentation.experiment);
                    presentation.setPresentable(presentable.value);
                    panel.setZoom(zoom[0]);
                    panel.setOffsets(offsets[0], offsets[1]);
                    panel.restore(notePresentables.value, noteStates.value);
                } finally {
                    panel.snapshotInProgress = false;
                }
                presentation.refresh();
                // Listeners hear of the load only after the view is restored and refreshed.
                for (SnapshotEventListener listener : presentation.getSnapshotListeners()) {
                    listener.notifyLoaded(fileName);
                }
            }
        });
    }
}
