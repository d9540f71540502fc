/*
 * Paints a Plot and a BarChart into white images and checks colours in the windows where lines,
 * bars and ticks must fall. Owner gives both charts a size of 200x150, two data items with values
 * 10 and 20, and the colours red and blue through Presentable callbacks. Antialiased lines blend
 * with the white background, so the line checks use anyPixel with close, which tolerates 80 per
 * colour channel, over small windows instead of exact points.
 */
package com.xj.anylogic.engine.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ChartTest {

	static class Owner extends Presentable {
		private static final long serialVersionUID = 1L;

		@Override public Engine getEngine() { return null; }
		@Override public Presentation getPresentation() { return null; }
		@Override public double getShapeWidth(int i, int j) { return 200; }
		@Override public double getShapeHeight(int i, int j) { return 150; }
		@Override public ArrayList<DataItem> getShapeChartDataItems(int shape, int j) {
			ArrayList<DataItem> items = new ArrayList<DataItem>();
			for (double v : new double[] { 10, 20 }) {
				DataItem item = new DataItem();
				item.setValue(v);
				items.add(item);
			}
			return items;
		}
		@Override public ArrayList<Color> getShapeChartDataColors(int shape, int j) {
			return new ArrayList<Color>(Arrays.asList(Color.RED, Color.BLUE));
		}
	}

	static BufferedImage paint(Chart chart, int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		chart.paintChart(g, w, h);
		g.dispose();
		return image;
	}

	/** Antialiased lines blend with the background: each channel within 80. */
	static boolean close(int a, int b) {
		// Shifts of 0, 8 and 16 compare blue, green and red, and alpha is ignored. For example,
		// 0xFF8080 is not close to 0xFF0000 because green and blue differ by 128.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 80)
				return false;
		return true;
	}

	/**
	 * The window is inclusive at both ends, and the scan returns at the first matching pixel.
	 */
	static boolean anyPixel(BufferedImage image, int x0, int y0, int x1, int y1, int rgb) {
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				if (close(image.getRGB(x, y), rgb))
					return true;
		return false;
	}

	@Test
	public void plotDrawsItsDataWithAxisTicks() {
		DataSet data = new DataSet(10);
		data.add(0, 0);
		data.add(10, 10);
		Plot plot = new Plot(new Owner(), true, 0, 0, 200, 150, null, null, 40, 10, 100, 100, null, null, Color.BLACK, 0, 0,
			1, 0, 10, 1, 0, 10, 1, 1, null, Color.GREEN, Collections.singletonList(data),
			Collections.singletonList("data"), Collections.singletonList(new Chart2DPlot.Appearance(Color.RED, true, 1, 0, 0)));
		BufferedImage image = paint(plot, 200, 150);
		// the diagonal from (0,0) to (10,10) runs from the bottom left to the top right of the 100x100 area at (40,10)
		assertTrue(anyPixel(image, 88, 58, 92, 62, 0xFF0000));
		// The data origin maps to the bottom-left corner (40,110), so this window is just above
		// and right of it.
		assertTrue(anyPixel(image, 40, 105, 44, 110, 0xFF0000));
		// ticks (scale colour) below the area and left of it
		assertTrue(anyPixel(image, 40, 111, 140, 114, 0x00FF00));
		assertTrue(anyPixel(image, 35, 10, 39, 110, 0x00FF00));
	}

	@Test
	public void barChartDrawsItemsAsBarsFromZero() {
		BarChart chart = new BarChart(new Owner(), 1, 0); // plain layout: area (40,10) 150x115
		BufferedImage image = paint(chart, 200, 150);
		// values 10 and 20 on an axis 0..20: the first bar reaches half way, the second the top
		assertEquals(0xFF0000, image.getRGB(70, 120) & 0xFFFFFF);
		assertEquals(0xFFFFFF, image.getRGB(70, 40) & 0xFFFFFF);
		// Value 20 reaches the top of the area at y 10, so (150,20) is inside the blue bar.
		assertEquals(0x0000FF, image.getRGB(150, 20) & 0xFFFFFF);
		// Black pixels left of the area come from the value axis.
		assertTrue(anyPixel(image, 30, 10, 39, 125, 0));
	}
}
