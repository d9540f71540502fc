package com.xj.anylogic.engine.internal.presentation;

import java.io.IOException;
import java.io.InputStream;

/**
 * STAND-IN: the CAD file format is unknown and not rebuilt. {@link #read} reports that the file
 * cannot be read; the image cache then draws its "CAD not loaded" placeholder.
 */
public final class CadReader {

	private CadReader() {
	}

	/**
	 * Always fails: CAD files cannot be read.
	 *
	 * @throws IOException always; the stream is closed
	 */
	public static CadDrawing read(InputStream in) throws IOException {
		in.close();
		throw new IOException("CAD file cannot be read: the format is not supported");
	}
}
