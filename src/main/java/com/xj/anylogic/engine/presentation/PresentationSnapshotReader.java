/*
 * Reads a small uncompressed header (a text line checked against the snapshot prefix, then two
 * ints forming the version), followed by a gzip-compressed object stream. That stream starts with
 * the experiment class name, which must match the expected one before any object is deserialized.
 * The engine, experiment, presentable, two offsets, zoom and the two note lists follow, each
 * stored into the caller's holders or arrays. With a progress monitor and a known file length,
 * every byte read is counted to report a loading percentage.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.progress.ProgressMonitor;
import com.xj.anylogic.engine.internal.progress.ProgressTask;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Holder;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.Version;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads a snapshot file, in the order it was written, into the given holders; it changes nothing
 * else. The stream is closed at the end.
 */
@SuppressWarnings("rawtypes")
final class PresentationSnapshotReader extends ProgressTask<Boolean> {
    
    /**
     * Used only to turn the byte count into a percentage.
     */
    private final long fileLength;
    private final InputStream stream;
    private final Holder<Version> version;
    private final String experimentClassName;
    private final Holder<Engine> engine;
    private final Holder<Experiment<?>> experiment;
    private final Holder<Presentable> presentable;
    /**
     * Caller-owned arrays written in place: two offsets here and one zoom value in the next.
     */
    private final double[] offsets;
    private final double[] zoom;
    private final Holder<List> notePresentables;
    private final Holder<List> noteStates;
    
    PresentationSnapshotReader(Presentation presentation, long fileLength, InputStream stream,
            Holder<Version> version, String experimentClassName, Holder<Engine> engine,
            Holder<Experiment<?>> experiment, Holder<Presentable> presentable, double[] offsets, double[] zoom,
            Holder<List> notePresentables, Holder<List> noteStates) {
        this.fileLength = fileLength;
        this.stream = stream;
        this.version = version;
        this.experimentClassName = experimentClassName;
        this.engine = engine;
        this.experiment = experiment;
        this.presentable = presentable;
        this.offsets = offsets;
        this.zoom = zoom;
        this.notePresentables = notePresentables;
        this.noteStates = noteStates;
    }
    
    @Override
    public final Boolean run(final ProgressMonitor progress) throws Throwable {
        // No counting wrapper without a monitor, or when the length is zero or negative, which
        // also keeps the percentage from dividing by zero.
        InputStream in = progress == null || fileLength <= 0 ? stream : new FilterInputStream(stream) {
            private long count = 0L;
            private int percent = -1;
            
            @Override
            public int read() throws IOException {
                int b = super.read();
                // End of stream counts as zero bytes.
                report(b < 0 ? 0 : 1);
                return b;
            }
            
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                report(Math.max(n, 0));
                return n;
            }
            
            private void report(int n) {
                count += n;
                // Counts raw file bytes, below the decompression; a 2000-byte file after 500 bytes
                // gives 25.
                int p = (int)(100 * count / fileLength);
                // A message goes out only when the whole percentage changes, so at most about a
                // hundred of them.
                if (p != percent) {
                    percent = p;
                    progress.setMessage(Messages.LOADING_SNAPSHOT + " " + p + "%");
                }
            }
        };
        try {
            // DataInputStream does not buffer, so it consumes exactly the header bytes and the
            // buffered gzip stream below starts right after them.
            DataInputStream header = new DataInputStream(in);
            String line = header.readUTF();
            if (!line.startsWith(EngineSupport.snapshotPrefix)) {
                throw new IOException(Messages.NOT_A_SNAPSHOT_FILE);
            }
            version.value = new Version(header.readInt(), header.readInt());
            ObjectInputStream input = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(in)));
            // Checked before any object is deserialized, so a mismatch fails before the engine or
            // experiment is read.
            String className = input.readUTF();
            // A snapshot of another experiment cannot replace this one.
            if (!className.equals(experimentClassName)) {
                throw new IOException(String.format(Messages.SNAPSHOT_WRONG_EXPERIMENT, className, experimentClassName));
            }
            // Objects come back in the order the file holds them; a different type at any position
            // makes the cast throw ClassCastException.
            engine.value = (Engine)input.readObject();
            experiment.value = (Experiment<?>)input.readObject();
            presentable.value = (Presentable)input.readObject();
            offsets[0] = input.readDouble();
            offsets[1] = input.readDouble();
            zoom[0] = input.readDouble();
            notePresentables.value = (List)input.readObject();
            noteStates.value = (List)input.readObject();
            return true;
        } finally {
            // Closing the counting wrapper closes the given stream as well, on success and on
            // failure.
            in.close();
        }
    }
}
