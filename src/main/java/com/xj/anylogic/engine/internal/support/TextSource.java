/*
 * Line-by-line text reader that also reports a length; readLine may fail with IOException.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.IOException;

public interface TextSource {
	
	String readLine() throws IOException;
	
	int getLength();
	
}
