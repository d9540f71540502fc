/*
 * Tests ImageCache with real PNG files written to a JUnit temporary folder, which is recreated for
 * each test. Images are asked for by a scope string and a path with a null owner. getImage loads
 * or re-renders an image, while getCachedImage only looks up one already stored at that exact
 * size. A missing file gives a framed placeholder, and the empty CAD file here gives null.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageCacheTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void imageIsLoadedAtRequestedSizeAndReRenderedOnlyOnSizeChange() throws Exception {
		// A 20 x 10 solid red source makes any pixel of the scaled result an easy colour check.
		BufferedImage source = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 10; y++)
				source.setRGB(x, y, Color.RED.getRGB());
		File file = folder.newFile("red.png");
		ImageIO.write(source, "png", file);
		String path = file.getAbsolutePath();

		ImageCache cache = new ImageCache();
		BufferedImage image = cache.getImage(null, "scope", path, 40, 20);
		assertEquals(40, image.getWidth());
		assertEquals(20, image.getHeight());
		// (20, 10) is the middle of the 40 x 20 result, so it falls inside the red area rather
		// than on a resampled edge.
		assertEquals(Color.RED.getRGB(), image.getRGB(20, 10));

		// within one pixel: the same image; otherwise a new one
		assertSame(image, cache.getImage(null, "scope", path, 41, 19));
		assertSame(image, cache.getCachedImage(null, "scope", path, 40, 20));
		// getCachedImage needs the stored size exactly: 41 x 19 finds nothing, even though
		// getImage answered that size with the cached 40 x 20 image.
		assertNull(cache.getCachedImage(null, "scope", path, 41, 19));
		BufferedImage larger = cache.getImage(null, "scope", path, 60, 30);
		assertNotSame(image, larger);
		assertEquals(60, larger.getWidth());
		// The same entry can also be found by the file's URL, so entries stored through a path are
		// reachable this way too.
		assertSame(larger, cache.getCachedImage(file.toURI().toURL(), 60, 30));

		// a non-positive size gives the picture's own size
		assertEquals(20, new ImageCache().getImage(null, "scope", path, 0, 0).getWidth());
	}

	@Test
	public void missingFileGivesPlaceholder() {
		String path = new File(folder.getRoot(), "missing.png").getAbsolutePath();
		// A missing file does not throw; the placeholder takes the requested 50 x 40 size.
		BufferedImage image = new ImageCache().getImage(null, "scope", path, 50, 40);
		assertEquals(50, image.getWidth());
		assertEquals(40, image.getHeight());
		// black frame
		assertEquals(Color.BLACK.getRGB(), image.getRGB(0, 20));
		assertEquals(Color.BLACK.getRGB(), image.getRGB(49, 20));
		// With a non-positive size, the placeholder falls back to a width of 100.
		assertEquals(100, new ImageCache().getImage(null, "scope", path, -1, -1).getWidth());
	}

	@Test
	public void cadIsNotRenderedWithTheFixedEditionFlags() throws Exception {
		// An anonymous subclass gives getCAD a concrete owner built on a fresh Engine.
		ActiveObject owner = new ActiveObject(new Engine(), null, null) {
			private static final long serialVersionUID = 1L;
		};
		// The .dwg file is empty, and getCAD returns null with either value of the last flag.
		File file = folder.newFile("plan.dwg");
		ImageCache cache = new ImageCache();
		assertNull(cache.getCAD(owner, "scope", file.getAbsolutePath(), 0, 100, 80, null, null, null, null, 2, false));
		assertNull(cache.getCAD(owner, "scope", file.getAbsolutePath(), 0, 100, 80, null, null, null, null, 2, true));
	}
}
