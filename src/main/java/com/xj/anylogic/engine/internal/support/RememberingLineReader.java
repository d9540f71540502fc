/*
 * Reads lines through a LineNumberReader and can replay them. remember starts recording, and
 * forget rewinds so the recorded lines are read again before the stream continues. remember and
 * forget must alternate; each throws IllegalStateException when called out of turn.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

final class RememberingLineReader implements TextSource {

	private final LineNumberReader reader;

	/**
	 * Holds lines read while remembering, plus earlier lines not yet replayed; entries already
	 * returned after forget are set to null.
	 */
	private List<String> pendingLines = new ArrayList<>();

	private int position = 0;

	private boolean rememberActive = false;

	public RememberingLineReader(Reader reader) {
		this.reader = new LineNumberReader(reader);
	}

	@Override
	public final String readLine() throws IOException {
		if (rememberActive) {
			if (position < pendingLines.size()) {
				return pendingLines.get(position++);
			}
			// Past the end of the buffer, a new line is read and recorded, including the null that
			// marks end of stream.
			String line = reader.readLine();
			pendingLines.add(line);
			position = pendingLines.size();
			return line;
		}
		// Outside remembering, buffered lines are returned before the stream; nulling the slot
		// drops the reference while keeping positions stable.
		if (position < pendingLines.size()) {
			// return the pending line and reset it to null
			return pendingLines.set(position++, null);
		}
		return reader.readLine();
	}

	public final void remember() {
		if (rememberActive) {
			throw new IllegalStateException("Already has remembered line");
		}
		rememberActive = true;
		// Lines already consumed are discarded: with [a, b, c] and position 1, the list becomes
		// [b, c], and b is returned first.
		if (position >= pendingLines.size()) {
			pendingLines.clear();
		} else if (position > 0) {
			pendingLines = new ArrayList<>(pendingLines.subList(position,
					pendingLines.size()));
		}
		position = 0;
	}

	public final void forget(boolean notify) {
		if (!rememberActive) {
			throw new IllegalStateException("Has no remembered line");
		}
		rememberActive = false;
		// Rewinding to zero makes the next reads return the buffered lines in order.
		position = 0;
	}

	public final void close() throws IOException {
		rememberActive = false;
		pendingLines.clear();
		position = 0;
		reader.close();
	}

	@Override
	public final int getLength() {
		// Lines handed out so far, equal to the underlying count minus the lines buffered ahead: 5
		// lines read with 3 still to replay gives 2.
		return reader.getLineNumber() - (pendingLines.size() - position);
	}
}
