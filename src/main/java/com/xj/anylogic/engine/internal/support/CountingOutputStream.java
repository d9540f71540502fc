package com.xj.anylogic.engine.internal.support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes to another stream and reports the running total after every write.
 */
public class CountingOutputStream extends FilterOutputStream {
	
	private long count = 0L;
	
	/**
	 * @param out the stream the bytes go to
	 */
	public CountingOutputStream(OutputStream out) {
		super(out);
	}
	
	@Override
	public void write(int b) throws IOException {
		out.write(b);
		bytesWritten(++count);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Written in one piece (FilterOutputStream would write byte by byte).
		out.write(b, off, len);
		count += len;
		bytesWritten(count);
	}
	
	/**
	 * Called after each write with the number of bytes written so far; does nothing by default.
	 * 
	 * @param totalBytes the cumulative count
	 */
	public void bytesWritten(long totalBytes) {
	}
}
