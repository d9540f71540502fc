/*
 * Writes the running experiment and its presentation panel to a snapshot file, then tells the
 * presentation's snapshot listeners the outcome: each gets notifySaved on success, or notifyError
 * after the error is handled and printed. write pauses the experiment, takes the write mutex and
 * then the read mutex, and flags the panel as snapshotting while the file is written. It refuses
 * to start if the calling thread already holds either mutex. notifyError is static and takes the
 * presentation and file name as arguments.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.Version;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Saves a snapshot requested through {@link Presentation#saveSnapshot(String)}; runs on the model
 * execution queue without dialogs and tells the snapshot listeners the outcome.
 */
final class PresentationSnapshotSaver implements Runnable {
    
    private final Presentation presentation;
    
    private final String fileName;
    
    PresentationSnapshotSaver(Presentation presentation, String fileName) {
        this.presentation = presentation;
        this.fileName = fileName;
    }
    
    @Override
    public final void run() {
        // Any Throwable is caught, so a failed save is always reported to the listeners, and the
        // return skips notifySaved.
        try {
            write(new File(fileName));
        } catch (Throwable t) {
            EngineSupport.handleError(t);
            notifyError(presentation, fileName, t);
            return;
        }
        for (SnapshotEventListener listener : presentation.getSnapshotListeners()) {
            listener.notifySaved(fileName);
        }
    }
    
    /**
     * Writes the snapshot in the format of the interactive save: an uncompressed header (prefix
     * and version line, major, minor), then a gzip object stream with the experiment class name,
     * the engine, the experiment, the shown presentable, offsets, zoom and the panel's data.
     */
    private void write(File file) throws Exception {
        Experiment<?> experiment = presentation.getExperiment();
        // This check runs before the pause and before the flag is set, so a refused save changes
        // nothing. The exception reaches the catch in run and is reported like any other failure.
        if (Thread.holdsLock(experiment.getMutexRead_xjal()) || Thread.holdsLock(experiment.getMutexWrite_xjal())) {
            throw new IllegalStateException(Messages.MODEL_LOCK_HELD);
        }
        experiment.pause();
        Panel panel = presentation.getPanel();
        // The flag is set before the mutexes are taken, and the outer finally clears it even when
        // writing fails.
        panel.snapshotInProgress = true;
        try {
            // The write mutex is taken before the read mutex, and both are held until the file is
            // closed.
            synchronized (experiment.getMutexWrite_xjal()) {
                synchronized (experiment.getMutexRead_xjal()) {
                    OutputStream stream = new FileOutputStream(file);
                    try {
                        // The header goes straight to the file, uncompressed. It is flushed before
                        // the gzip layer wraps the same stream, so its bytes come first. It is not
                        // closed, because closing it would close the file.
                        DataOutputStream header = new DataOutputStream(stream);
                        header.writeUTF(EngineSupport.snapshotPrefix + Version.CURRENT + "\n");
                        header.writeInt(Version.CURRENT.getMajor());
                        header.writeInt(Version.CURRENT.getMinor());
                        header.flush();
                        ObjectOutputStream out = new ObjectOutputStream(
                                new GZIPOutputStream(new BufferedOutputStream(stream)));
                        try {
                            // The order of these writes is the file format, so anything reading
                            // the file must read in the same order.
                            out.writeUTF(experiment.getClass().getName());
                            out.writeObject(experiment.getEngine());
                            out.writeObject(experiment);
                            out.writeObject(panel.getPresentable());
                            out.writeDouble(panel.getOffsetX());
                            out.writeDouble(panel.getOffsetY());
                            out.writeDouble(panel.getZoom());
                            panel.write(out);
                        } finally {
                            // Closing the object stream finishes the gzip data and also closes the
                            // file stream. The outer close still covers failures that happen
                            // before the object stream exists, such as a failed header write.
                            out.close();
                        }
                    } finally {
                        stream.close();
                    }
                }
            }
        } finally {
            panel.snapshotInProgress = false;
        }
    }
    
    /**
     * Prints the error and tells every snapshot listener of it.
     */
    static void notifyError(Presentation presentation, String fileName, Throwable cause) {
        // The cause is printed to standard error before any listener is called.
        System.err.println(String.format(Messages.SNAPSHOT_ERROR, EngineSupport.getErrorMessage(cause)));
        for (SnapshotEventListener listener : presentation.getSnapshotListeners()) {
            listener.notifyError(fileName, cause);
        }
    }
}
