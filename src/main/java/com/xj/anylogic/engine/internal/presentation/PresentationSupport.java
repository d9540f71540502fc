package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.presentation.ImageCache;
import com.xj.anylogic.engine.presentation.Panel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Drawing and hit testing of the presentation primitives. Every shape is placed in its parent frame
 * by translate(x, y), rotate(rotation), scale(scaleX, scaleY); toLocalX/Y are the exact inverse.
 * Angles are in radians, measured clockwise on the screen (y grows downwards).
 */
public final class PresentationSupport {

	private PresentationSupport() {
	}

	/** Default font of texts and control shapes. */
	public static Font defaultFont = new Font(Font.DIALOG, Font.PLAIN, 11);
	/** Font of inspected values. */
	public static Font textFont = new Font(Font.MONOSPACED, Font.PLAIN, 11);
	/** Font of inspector titles. */
	public static Font titleFont = new Font(Font.DIALOG, Font.BOLD, 11);
	/** Font of small labels. */
	public static Font labelFont = new Font(Font.DIALOG, Font.PLAIN, 10);
	private static final Font PLOT_FONT = new Font(Font.DIALOG, Font.PLAIN, 10);

	/** Font render context (antialiased, fractional metrics) used to measure texts off screen, one per thread. */
	public static final ThreadLocal<FontRenderContext> fontRenderContext = ThreadLocal.withInitial(
		() -> new FontRenderContext(null, true, true));

	private static final Stroke MODEL_ELEMENT_STROKE = new BasicStroke(1f);
	/** Hit tolerance (in local units) of lines and unfilled outlines. */
	private static final double LINE_TOLERANCE = 3.0;
	private static ImageCache images;

	/** Prepares the shared fonts and the render context of the calling thread; may be called repeatedly. */
	public static void initialize() {
		fontRenderContext.get();
	}

	/** @return the default font of texts */
	public static Font getDefaultFont() {
		return defaultFont;
	}

	/** @return the font of chart labels */
	public static Font getPlotFont() {
		return PLOT_FONT;
	}

	/** @return the stroke used to draw model element icons */
	public static Stroke getModelElementStroke() {
		return MODEL_ELEMENT_STROKE;
	}

	// ------------------------------------------------------------------ transforms

	/** Sets g's transform to parent · translate(x,y) · rotate(rotation) · scale(scaleX,scaleY). */
	public static void applyTransform(Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY) {
		AffineTransform t = new AffineTransform(parent);
		t.translate(x, y);
		t.rotate(rotation);
		t.scale(scaleX, scaleY);
		g.setTransform(t);
	}

	/** X of the parent-frame point (x, y) in the frame of a shape placed at (ox, oy) with the given rotation and x scale. */
	public static double toLocalX(double x, double y, double ox, double oy, double rotation, double scaleX) {
		double dx = x - ox, dy = y - oy;
		return (dx * Math.cos(rotation) + dy * Math.sin(rotation)) / scaleX;
	}

	/** Y of the parent-frame point (x, y) in the frame of a shape placed at (ox, oy) with the given rotation and y scale. */
	public static double toLocalY(double x, double y, double ox, double oy, double rotation, double scaleY) {
		double dx = x - ox, dy = y - oy;
		return (-dx * Math.sin(rotation) + dy * Math.cos(rotation)) / scaleY;
	}

	// ------------------------------------------------------------------ primitives

	private static Stroke stroke(double width, int style) {
		float w = (float) Math.max(width, 0);
		float u = Math.max(w, 1f);
		switch (style) {
			case Presentable.LINE_STYLE_DOTTED:
				return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { u, 2 * u }, 0f);
			case Presentable.LINE_STYLE_DASHED:
				return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6 * u, 4 * u }, 0f);
			default:
				return new BasicStroke(w);
		}
	}

	/** Fills (fill) and outlines (line) a local-frame geometry placed in parent; a colour that is not a Paint is not drawn. */
	private static void paint(Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			java.awt.Shape s, Object line, Object fill, double lineWidth, int lineStyle) {
		AffineTransform saved = g.getTransform();
		applyTransform(g, parent, x, y, rotation, scaleX, scaleY);
		if (fill instanceof Paint) {
			g.setPaint((Paint) fill);
			g.fill(s);
		}
		if (line instanceof Paint) {
			g.setPaint((Paint) line);
			g.setStroke(stroke(lineWidth, lineStyle));
			g.draw(s);
		}
		g.setTransform(saved);
	}

	/** Draws one device pixel at (x, y) of the parent frame; no rotation or scale. */
	public static void drawPixel(Graphics2D g, AffineTransform parent, double x, double y, Color color) {
		if (color == null)
			return;
		Point2D p = parent.transform(new Point2D.Double(x, y), null);
		AffineTransform saved = g.getTransform();
		g.setTransform(new AffineTransform());
		g.setColor(color);
		g.fillRect((int) Math.floor(p.getX()), (int) Math.floor(p.getY()), 1, 1);
		g.setTransform(saved);
	}

	/** Draws the segment (0,0)-(dx,dy) of the shape frame. */
	public static void drawLine(Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			Color lineColor, double dx, double dy, double lineWidth, int lineStyle) {
		paint(g, parent, x, y, rotation, scaleX, scaleY, new Line2D.Double(0, 0, dx, dy), lineColor, null, lineWidth, lineStyle);
	}

	private static Path2D polyline(int n, double[] dx, double[] dy, boolean closed) {
		Path2D.Double p = new Path2D.Double();
		for (int k = 0; k < n; k++) {
			if (k == 0)
				p.moveTo(dx[0], dy[0]);
			else
				p.lineTo(dx[k], dy[k]);
		}
		if (closed && n > 0)
			p.closePath();
		return p;
	}

	/**
	 * Draws the polyline through the n points (dx, dy) of the shape frame.
	 * @param closeOutline when true the outline of an open polyline is closed as well (its fill always closes the area)
	 */
	public static void drawPolyline(Panel panel, Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			Color lineColor, Color fillColor, int n, double[] dx, double[] dy, boolean closed, double lineWidth, int lineStyle, boolean closeOutline) {
		if (n <= 0)
			return;
		if (fillColor != null)
			paint(g, parent, x, y, rotation, scaleX, scaleY, polyline(n, dx, dy, true), null, fillColor, lineWidth, lineStyle);
		paint(g, parent, x, y, rotation, scaleX, scaleY, polyline(n, dx, dy, closed || closeOutline), lineColor, null, lineWidth, lineStyle);
	}

	/**
	 * Curve through the points: with manual control points the arrays hold anchor, control, control, anchor, ...
	 * (cubic segments); otherwise a smooth curve passes through every point.
	 */
	private static Path2D curve(int n, boolean manualControlPoints, double[] dx, double[] dy, boolean closed) {
		Path2D.Double p = new Path2D.Double();
		if (n <= 0)
			return p;
		p.moveTo(dx[0], dy[0]);
		if (manualControlPoints) {
			for (int k = 1; k + 2 < n; k += 3)
				p.curveTo(dx[k], dy[k], dx[k + 1], dy[k + 1], dx[k + 2], dy[k + 2]);
			if (closed)
				p.closePath();
			return p;
		}
		int segments = closed ? n : n - 1;
		for (int k = 0; k < segments; k++) {
			int k0 = closed ? (k - 1 + n) % n : Math.max(k - 1, 0), k1 = k, k2 = (k + 1) % n;
			int k3 = closed ? (k + 2) % n : Math.min(k + 2, n - 1);
			p.curveTo(dx[k1] + (dx[k2] - dx[k0]) / 6, dy[k1] + (dy[k2] - dy[k0]) / 6,
				dx[k2] - (dx[k3] - dx[k1]) / 6, dy[k2] - (dy[k3] - dy[k1]) / 6, dx[k2], dy[k2]);
		}
		if (closed)
			p.closePath();
		return p;
	}

	/** Draws the curve through the n points (dx, dy); the colours may be any Paint (or null for none). */
	public static void drawCurve(Panel panel, Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			Object lineColor, Object fillColor, int n, boolean manualControlPoints, double[] dx, double[] dy, boolean closed, double lineWidth, int lineStyle) {
		paint(g, parent, x, y, rotation, scaleX, scaleY, curve(n, manualControlPoints, dx, dy, closed), lineColor, fillColor, lineWidth, lineStyle);
	}

	private static Arc2D arc(double radiusX, double radiusY, double start, double angle, int type) {
		return new Arc2D.Double(-radiusX, -radiusY, 2 * radiusX, 2 * radiusY, -Math.toDegrees(start), -Math.toDegrees(angle), type);
	}

	/** Draws the elliptic arc centred at the shape origin; the fill covers the sector. */
	public static void drawArc(Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			Color lineColor, Color fillColor, double radiusX, double radiusY, double startAngle, double angle, double lineWidth, int lineStyle) {
		paint(g, parent, x, y, rotation, scaleX, scaleY, arc(radiusX, radiusY, startAngle, angle, Arc2D.PIE), null, fillColor, lineWidth, lineStyle);
		paint(g, parent, x, y, rotation, scaleX, scaleY, arc(radiusX, radiusY, startAngle, angle, Arc2D.OPEN), lineColor, null, lineWidth, lineStyle);
	}

	/** Draws the rectangle with its top left corner at the shape origin. */
	public static void drawRectangle(Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			Color lineColor, Color fillColor, double width, double height, double lineWidth, int lineStyle) {
		paint(g, parent, x, y, rotation, scaleX, scaleY, new Rectangle2D.Double(0, 0, width, height), lineColor, fillColor, lineWidth, lineStyle);
	}

	/** Draws the rectangle with corners of the given radius. */
	public static void drawRoundedRectangle(Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			Color lineColor, Color fillColor, double width, double height, double radius, double lineWidth, int lineStyle) {
		paint(g, parent, x, y, rotation, scaleX, scaleY, new RoundRectangle2D.Double(0, 0, width, height, 2 * radius, 2 * radius),
			lineColor, fillColor, lineWidth, lineStyle);
	}

	/** Draws the ellipse with semi-axes radiusX, radiusY centred at the shape origin. */
	public static void drawOval(Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			Color lineColor, Color fillColor, double radiusX, double radiusY, double lineWidth, int lineStyle) {
		paint(g, parent, x, y, rotation, scaleX, scaleY, new Ellipse2D.Double(-radiusX, -radiusY, 2 * radiusX, 2 * radiusY),
			lineColor, fillColor, lineWidth, lineStyle);
	}

	/**
	 * Draws the text (lines split at '\n') with its top at the shape origin, left aligned, centred or right aligned there
	 * (Presentable.ALIGNMENT_*). A null colour or text draws nothing.
	 */
	public static void drawText(Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			Color color, String text, Font font, int alignment) {
		if (color == null || text == null)
			return;
		AffineTransform saved = g.getTransform();
		applyTransform(g, parent, x, y, rotation, scaleX, scaleY);
		g.setFont(font);
		g.setColor(color);
		FontMetrics m = g.getFontMetrics();
		int top = 0;
		for (String line : text.split("\n", -1)) {
			int w = m.stringWidth(line);
			g.drawString(line, alignment == Presentable.ALIGNMENT_CENTER ? -w / 2f : alignment == Presentable.ALIGNMENT_RIGHT ? -w : 0f, top + m.getAscent());
			top += m.getHeight();
		}
		g.setTransform(saved);
	}

	/** Draws the image file (resolved against the owner's package prefix) scaled to width x height at (ox, oy) of the shape frame. */
	public static void drawImage(Panel panel, Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			double ox, double oy, double width, double height, Presentable owner, String packagePrefix, String fileName) {
		Image image = imageCache().getImage(owner, packagePrefix, fileName, (int) Math.round(width), (int) Math.round(height));
		drawPicture(g, parent, x, y, rotation, scaleX, scaleY, ox, oy, width, height, image);
	}

	/** Draws the CAD drawing of the owner through the image cache (which refuses when the edition does not allow it). */
	public static void drawCad(Panel panel, Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			double width, double height, Presentable owner, String packagePrefix, String fileName, int shapeIndex, Color fillColor,
			String[] layerNames, boolean[] highlighted, Color[] layerColors, int attributes, boolean reset) {
		Image image = imageCache().getCAD(owner, packagePrefix, fileName, shapeIndex, (int) Math.round(width), (int) Math.round(height),
			fillColor, layerNames, highlighted, layerColors, attributes, reset);
		drawPicture(g, parent, x, y, rotation, scaleX, scaleY, 0, 0, width, height, image);
	}

	private static synchronized ImageCache imageCache() {
		if (images == null)
			images = new ImageCache();
		return images;
	}

	private static void drawPicture(Graphics2D g, AffineTransform parent, double x, double y, double rotation, double scaleX, double scaleY,
			double ox, double oy, double width, double height, Image image) {
		if (image == null)
			return;
		AffineTransform saved = g.getTransform();
		applyTransform(g, parent, x, y, rotation, scaleX, scaleY);
		g.translate(ox, oy);
		g.scale(width / Math.max(image.getWidth(null), 1), height / Math.max(image.getHeight(null), 1));
		g.drawImage(image, 0, 0, null);
		g.setTransform(saved);
	}

	/**
	 * Works out the device rectangle of control shape (i, j) of owner (no rotation) and confirms its Swing control on the
	 * panel; without a panel nothing is shown.
	 */
	public static void drawControlShape(Panel panel, Graphics2D g, AffineTransform parent, double x, double y, double scaleX, double scaleY,
			Presentable owner, int i, int j) {
		if (panel == null)
			return;
		Point2D a = parent.transform(new Point2D.Double(x, y), null);
		Point2D b = parent.transform(new Point2D.Double(x + owner.getShapeWidth(i, j) * scaleX, y + owner.getShapeHeight(i, j) * scaleY), null);
		int left = (int) Math.round(Math.min(a.getX(), b.getX())), top = (int) Math.round(Math.min(a.getY(), b.getY()));
		panel.getShapeControlManager().confirmControl(owner, i, j, left, top,
			(int) Math.round(Math.abs(b.getX() - a.getX())), (int) Math.round(Math.abs(b.getY() - a.getY())));
	}

	// ------------------------------------------------------------------ hit tests (local frame)

	/** @return whether (x, y) lies within width/2 of the segment (0,0)-(dx,dy) */
	public static boolean lineContains(double x, double y, double dx, double dy, double width) {
		return Line2D.ptSegDist(0, 0, dx, dy, x, y) <= Math.max(width / 2, 0.5);
	}

	private static boolean pathContains(Path2D p, double x, double y) {
		if (p.contains(x, y))
			return true;
		double[] c = new double[6];
		double lx = 0, ly = 0, sx = 0, sy = 0;
		for (PathIterator it = p.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				sx = c[0];
				sy = c[1];
			} else {
				if (type == PathIterator.SEG_CLOSE) {
					c[0] = sx;
					c[1] = sy;
				}
				if (Line2D.ptSegDist(lx, ly, c[0], c[1], x, y) <= LINE_TOLERANCE)
					return true;
			}
			lx = c[0];
			ly = c[1];
		}
		return false;
	}

	/** @return whether (x, y) is inside the polygon of the points or near its line */
	public static boolean polylineContains(double x, double y, int n, double[] dx, double[] dy) {
		return n > 0 && pathContains(polyline(n, dx, dy, false), x, y);
	}

	/** @return whether (x, y) is inside the smooth curve through the points or near it (manual control points are not used) */
	public static boolean curveContains(double x, double y, int n, double[] dx, double[] dy) {
		return n > 0 && pathContains(curve(n, false, dx, dy, false), x, y);
	}

	/** @return whether (x, y) lies in the sector of the arc */
	public static boolean arcContains(double x, double y, double radiusX, double radiusY, double startAngle, double angle) {
		return arc(radiusX, radiusY, startAngle, angle, Arc2D.PIE).contains(x, y);
	}

	/** @return whether (x, y) lies in the rectangle [0,width] x [0,height] (negative sizes extend the other way) */
	public static boolean rectangleContains(double x, double y, double width, double height) {
		return x >= Math.min(0, width) && x <= Math.max(0, width) && y >= Math.min(0, height) && y <= Math.max(0, height);
	}

	/** @return whether (x, y) lies in the rounded rectangle */
	public static boolean roundedRectangleContains(double x, double y, double width, double height, double radius) {
		return new RoundRectangle2D.Double(0, 0, width, height, 2 * radius, 2 * radius).contains(x, y);
	}

	/** @return whether (x, y) lies in the ellipse centred at the origin */
	public static boolean ovalContains(double x, double y, double radiusX, double radiusY) {
		double u = x / radiusX, v = y / radiusY;
		return u * u + v * v <= 1;
	}

	/** @return whether (x, y) lies in the box of the text as drawText places it */
	public static boolean textContains(double x, double y, String text, Font font, int alignment) {
		if (text == null)
			return false;
		FontRenderContext frc = fontRenderContext.get();
		String[] lines = text.split("\n", -1);
		double height = lines.length * font.getLineMetrics("Ag", frc).getHeight();
		for (String line : lines) {
			double w = font.getStringBounds(line, frc).getWidth();
			double left = alignment == Presentable.ALIGNMENT_CENTER ? -w / 2 : alignment == Presentable.ALIGNMENT_RIGHT ? -w : 0;
			if (x >= left && x <= left + w && y >= 0 && y <= height)
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ model element icons

	/** @return whether the point (x, y), relative to an element icon, lies in its w x h box */
	public static boolean modelElementContains(double x, double y, double w, double h) {
		return rectangleContains(x, y, w, h);
	}

	/** @return whether the point (a, b) lies in the w x h box of the element icon at (x, y) */
	public static boolean modelElementContainsInBounds(double x, double y, double w, double h, double a, double b) {
		return rectangleContains(a - x, b - y, w, h);
	}

	private static void drawElement(Graphics2D g, int x, int y, int w, int h, String symbol, String name, String info, boolean highlighted) {
		g.setColor(highlighted ? new Color(255, 255, 200) : Color.WHITE);
		g.fillRect(x, y, w, h);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(x, y, w, h);
		Font saved = g.getFont();
		g.setFont(labelFont);
		FontMetrics m = g.getFontMetrics();
		g.drawString(symbol, x + (w - m.stringWidth(symbol)) / 2, y + (h + m.getAscent()) / 2 - 1);
		g.setColor(Color.BLACK);
		if (name != null)
			g.drawString(name, x + w + 4, y + m.getAscent());
		if (info != null)
			g.drawString(info, x + w + 4, y + m.getAscent() + m.getHeight());
		g.setFont(saved);
	}

	/** Draws a variable icon with its name and value; highlighted while the presentation is triggered. */
	public static void drawVariableElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info, boolean isTriggerPresented) {
		drawElement(g, x, y, w, h, "v", name, info, isTriggerPresented);
	}

	/** Draws a collection icon with its name and info. */
	public static void drawCollectionElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "[]", name, info, false);
	}

	/** Draws a function icon with its name. */
	public static void drawFunctionElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "f", name, info, false);
	}

	/** Draws a table function icon with its name. */
	public static void drawTableFunctionElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "tf", name, info, false);
	}

	/** Draws a schedule icon with its name. */
	public static void drawScheduleElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "sc", name, info, false);
	}

	/** Draws a data set icon with its name and info. */
	public static void drawDatasetElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "ds", name, info, false);
	}

	/** Draws a statistics icon with its name and info. */
	public static void drawStatisticsElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "st", name, info, false);
	}

	/** Draws a histogram data icon with its name and info. */
	public static void drawHistogramDataElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "hd", name, info, false);
	}

	/** Draws a 2D histogram data icon with its name and info. */
	public static void drawHistogram2DDataElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "h2", name, info, false);
	}

	/** Draws a database icon with its name and info. */
	public static void drawDatabaseElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "db", name, info, false);
	}

	/** Draws a query icon with its name and info. */
	public static void drawQueryElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "q", name, info, false);
	}

	/** Draws a key-value table icon with its name and info. */
	public static void drawKeyValueTableElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "kv", name, info, false);
	}

	/** Draws an insert icon with its name and info. */
	public static void drawInsertElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "+", name, info, false);
	}

	/** Draws an update icon with its name and info. */
	public static void drawUpdateElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "u", name, info, false);
	}

	/** Draws a text file icon with its name and info. */
	public static void drawTextFileElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "txt", name, info, false);
	}

	/** Draws a spreadsheet file icon with its name and info. */
	public static void drawExcelFileElement(Panel panel, Graphics2D g, int x, int y, int w, int h, String name, String info) {
		drawElement(g, x, y, w, h, "xl", name, info, false);
	}
}
