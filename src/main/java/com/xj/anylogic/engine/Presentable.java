package com.xj.anylogic.engine;

import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Chart2DPlot;
import com.xj.anylogic.engine.analysis.DataItem;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Histogram;
import com.xj.anylogic.engine.analysis.Histogram2D;
import com.xj.anylogic.engine.analysis.Histogram2DData;
import com.xj.anylogic.engine.analysis.HistogramData;
import com.xj.anylogic.engine.internal.support.BitFlags;
import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ReplicatedShape;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DPhantom;
import com.xj.anylogic.engine.presentation.ShapeControl;
import com.xj.anylogic.engine.presentation.ShapeControlManager;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Base class for objects that have a presentation made of shapes.
 * <p>
 * Each shape in the presentation map is identified by ordinal number.
 *
 */
public abstract class Presentable
    implements Serializable
{
    /**
     * Fixed so that saved streams still match this class. Changing it makes previously written
     * objects unreadable.
     */
    private static final long serialVersionUID = 4139754851030496823L;

    /**
     * Shared empty result of getShapeGroupContent. Groups with no members then need no new array,
     * and callers can loop over the result without a null check.
     */
    private static final int[] EMPTY_INTS = new int[0];

    /**
     * Shape type (constant). Shape group with no shape specific properties.
     */
    public static final int SHAPE_GROUP = 0;
    /**
     * Shape type (constant). Pixel of specified color.
     */
    public static final int SHAPE_PIXEL = 1;
    /**
     * Shape type (constant). Line between two specified points.
     */
    public static final int SHAPE_LINE = 2;
    /**
     * Shape type (constant). Filled path - polyline.
     */
    public static final int SHAPE_POLYLINE = 3;
    /**
     * Shape type (constant). Filled path - Bezier curve.
     */
    public static final int SHAPE_CURVE = 4;
    /**
     * Shape type (constant). Elliptic arc.
     */
    public static final int SHAPE_ARC = 5;
    /**
     * Shape type (constant). Straight rectangle.
     */
    public static final int SHAPE_RECTANGLE = 6;
    /**
     * Shape type (constant). Rectangle with rounded corners.
     */
    public static final int SHAPE_ROUNDED_RECTANGLE = 7;
    /**
     * Shape type (constant). Ellipse.
     */
    public static final int SHAPE_OVAL = 8;
    /**
     * Shape type (constant). Text.
     */
    public static final int SHAPE_TEXT = 9;
    /**
     * Shape type (constant). Image.
     */
    public static final int SHAPE_IMAGE = 10;
    /**
     * Shape type (constant). CAD picture.
     */
    public static final int SHAPE_CAD = 11;
    /**
     * Shape type (constant). Push Button.
     */
    public static final int SHAPE_BUTTON = 12;
    /**
     * Shape type (constant). Checkbox.
     */
    public static final int SHAPE_CHECKBOX = 13;
    /**
     * Shape type (constant). Radio button group.
     */
    public static final int SHAPE_RADIOBUTTONS = 14;
    /**
     * Shape type (constant). Slider.
     */
    public static final int SHAPE_SLIDER = 15;
    /**
     * Shape type (constant). Text field.
     */
    public static final int SHAPE_TEXTFIELD = 16;
    /**
     * Shape type (constant). Combo box (drop-down list).
     */
    public static final int SHAPE_COMBOBOX = 17;
    /**
     * Shape type (constant). Embedded active object.
     */
    public static final int SHAPE_EMBEDDED_OBJECT = 18;
    /**
     * Shape type (constant). Stack chart.
     */
    public static final int SHAPE_CHART_STACK = 19;
    /**
     * Shape type (constant). Pie chart.
     */
    public static final int SHAPE_CHART_PIE = 20;
    /**
     * Shape type (constant). Bar chart.
     */
    public static final int SHAPE_CHART_BAR = 21;
    /**
     * Shape type (constant). Plot chart.
     */
    public static final int SHAPE_CHART_PLOT = 22;
    /**
     * Shape type (constant). Time plot chart.
     */
    public static final int SHAPE_CHART_TIME_PLOT = 23;
    /**
     * Shape type (constant). Time stack chart.
     */
    public static final int SHAPE_CHART_TIME_STACK = 24;
    /**
     * Shape type (constant). Time color chart.
     */
    public static final int SHAPE_CHART_TIME_COLOR = 25;
    /**
     * Shape type (constant). Histogram chart.
     */
    public static final int SHAPE_CHART_HISTOGRAM = 26;
    /**
     * Shape type (constant). Histogram 2D chart.
     */
    public static final int SHAPE_CHART_HISTOGRAM2D = 27;
    /**
     * Shape type (constant). List box.
     */
    public static final int SHAPE_LISTBOX = 28;
    /**
     * Shape type (constant). File chooser.
     */
    public static final int SHAPE_FILECHOOSER = 29;
    /**
     * Shape type (constant). Progress bar.
     */
    public static final int SHAPE_PROGRESSBAR = 30;

    /**
     * Navigation type (constant). Navigation is not possible.
     */
    public static final int NAVIGATION_NONE = 0;
    /**
     * Navigation type (constant). Full navigation.
     */
    public static final int NAVIGATION_FULL = 1;
    /**
     * Navigation type (constant). Navigation limited to the positive range of Z coordinate.
     */
    public static final int NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO = 2;
    /**
     * Navigation type (constant). Rotation only.
     */
    public static final int NAVIGATION_ROTATION_ONLY = 3;

    /**
     * Line style (constant). Line is solid.
     */
    public static final int LINE_STYLE_SOLID = 0;
    /**
     * Line style (constant). Line is a dotted line.
     */
    public static final int LINE_STYLE_DOTTED = 1;
    /**
     * Line style (constant). Line is a dashed line.
     */
    public static final int LINE_STYLE_DASHED = 2;

    /**
     * Text alignment: left (constant).
     */
    public static final int ALIGNMENT_LEFT   = 0;
    /**
     * Text alignment: center (constant).
     */
    public static final int ALIGNMENT_CENTER = 1;
    /**
     * Text alignment: right (constant).
     */
    public static final int ALIGNMENT_RIGHT  = 2;

    /**
     * CAD drawing attribute: draw as inverted picture.
     * <p>
     * See {@link #getShapeCADDrawingAttributes(int)} for more details.
     */
    public static final int CAD_INVERTED     = 1;
    /**
     * CAD drawing attribute: use antialiasing during drawing.
     * <p>
     * See {@link #getShapeCADDrawingAttributes(int)} for more details.
     */
    public static final int CAD_ANTIALIASING = 2;

    /**
     * An engine is needed for every call that reaches getEngine; getExperiment and
     * checkEnvironment fail without one.
     */
    public abstract Engine getEngine();
    public abstract Presentation getPresentation();

    /**
     * Returns the experiment of the engine of this presentable object.
     *
     * @category Engine support
     * @return an experiment object
     */
    public Experiment<?> getExperiment() {
        return getEngine().getExperiment();
    }

    /**
     * Returns the persistent shape object for the given index, or null if the shape is described by the
     * <code>getShapeXXX</code> methods.
     * <p>
     * Subclasses should override this method for returning shapes with persistent properties when appropriate.
     *
     * @internal
     * @category Presentation
     * @param index shape index (0 for the presentation, -1 for the model/icon layer, other values for other shapes)
     * @return null, a persistent shape, or a replicated shape
     */
    public Object getPersistentShape(int index) {
        // Index 0 is the presentation layer and -1 the model/icon layer. The drawing, click and
        // contains code takes a non-null result to be a Shape or a ReplicatedShape, and a layer
        // result may also be a ShapeGroup.
        return null;
    }

    /**
     * Returns human-readable name of this shape.
     *
     * @internal
     * @category Presentation
     * @param index shape index
     * @return the name of this shape, if named, otherwise - null
     */
    public String getNameOfShape(int index) {
        return null;
    }

    /**
     * Returns type of this shape.
     *
     * @see #SHAPE_GROUP
     * @see #SHAPE_PIXEL
     * @see #SHAPE_LINE
     * @see #SHAPE_POLYLINE
     * @see #SHAPE_CURVE
     * @see #SHAPE_ARC
     * @see #SHAPE_RECTANGLE
     * @see #SHAPE_ROUNDED_RECTANGLE
     * @see #SHAPE_OVAL
     * @see #SHAPE_TEXT
     * @see #SHAPE_CAD
     * @see #SHAPE_IMAGE
     * @see #SHAPE_BUTTON
     * @see #SHAPE_CHECKBOX
     * @see #SHAPE_LISTBOX
     * @see #SHAPE_FILECHOOSER
     * @see #SHAPE_PROGRESSBAR
     * @see #SHAPE_RADIOBUTTONS
     * @see #SHAPE_SLIDER
     * @see #SHAPE_TEXTFIELD
     * @see #SHAPE_COMBOBOX
     * @see #SHAPE_EMBEDDED_OBJECT
     * @see #SHAPE_CHART_STACK
     * @see #SHAPE_CHART_PIE
     * @see #SHAPE_CHART_BAR
     * @see #SHAPE_CHART_PLOT
     * @see #SHAPE_CHART_TIME_PLOT
     * @see #SHAPE_CHART_TIME_STACK
     * @see #SHAPE_CHART_TIME_COLOR
     * @see #SHAPE_CHART_HISTOGRAM
     * @see #SHAPE_CHART_HISTOGRAM2D
     * @category Records properties
     * @param index index of shape to apply
     * @return the type of shape
     *
     */
    public int getShapeType( final int index ) {
        // The default makes every index a group. Its content is the empty default, so a subclass
        // that overrides nothing draws nothing.
        return SHAPE_GROUP;
    }

    /**
     * Returns the number of replications of the shape; 1 if the shape is not replicated.
     *
     * @category Records properties
     * @param index index of the shape to apply
     * @return the number of replications of the shape
     */
    public int getShapeReplication( final int index ) {
        // Replication numbers j run from 0 to this count minus 1. The single-argument getters
        // always ask for replication 0.
        return 1;
    }

    /**
     * Returns an array of indexes of shapes combined into the group.
     *
     * @see #getShapeType(int)
     * @category Records properties
     * @param index index of shape to apply, if it is a SHAPE_GROUP
     */
    public int[] getShapeGroupContent( final int index ) {
        // Must not return null for a shape that is clicked or tested. clickShapeGroup and
        // containsShapeGroup read its length without a check.
        return EMPTY_INTS;
    }


    /**
     * Returns embedded active object
     *
     * @see #getShapeType(int)
     * @category Records properties
     * @param index index of shape to apply, if that apply for a SHAPE_EMBEDDED_OBJECT
     * @return the embedded active object or collection of active objects
     */
    public Object getShapeEmbeddedObject( final int index ){
        return null;
    }

    /**
     * Resolves replication j of an embedded-object shape. A single ActiveObject is returned for
     * every j. Any other non-null value must be an ActiveObjectCollection, and j is its element
     * index. Any other type throws ClassCastException.
     */
    public final ActiveObject getShapeEmbeddedObject( final int index, final int j ){

        Object res;
        // An embedded object that is null gives null for every replication.
        if( (res = getShapeEmbeddedObject( index )) == null ){
            return null;
        }

        if( res instanceof ActiveObject ){
            return ((ActiveObject)res);
        }

        return ((ActiveObjectCollection)res).get( j );
    }

    /**
     * Returns shape visibility flag: should the shape be drawn at all.
     *
     * @category Records properties
     * @param index index of shape to apply, if the shape is visible
     * @return the flag if the shape is visible
     */
    public boolean isShapeVisible( final int index ) {
        return true;
    }

    /**
     * Returns shape public flag: should the shape be drawn when only public shapes are drawn.
     *
     * @category Records properties
     * @param index index of shape to apply, if the shape is public
     * @return the flag if the shape is public
     */
    public boolean isShapePublic( final int index ) {
        return true;
    }

    /**
     * Returns horizontal position of the shape with respect to the parent shape. If a shape is replicated, each
     * replication has its own shape position available for enquiring by replication number.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j the number of shape replication to apply
     * @return the horizontal position
     */
    public double getShapeX( final int i, final int j ) {
        return 0.0;
    }

    public final double getShapeX( final int index ) {
        return getShapeX( index, 0 );
    }

    /**
     * Returns vertical position of the shape with respect to the parent shape. If a shape is replicated, each
     * replication has its own shape position available for enquiring by replication number.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j the number of shape replication to apply
     * @return the vertical position
     */
    public double getShapeY( final int i, final int j ) {
        return 0.0;
    }

    public final double getShapeY( final int index ) {
        return getShapeY( index, 0 );
    }

    /**
     * Returns rotation angle of the shape with respect to the parent shape.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j
     * @return the shape rotation angle
     */
    public double getShapeRotation( final int i, final int j ) {
        return 0.0;
    }

    public final double getShapeRotation( final int index ) {
        return getShapeRotation( index, 0 );
    }

    /**
     * Returns scale factor of the shape in horizontal direction.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape should be resized.
     * @param j
     * @return the scale coefficient, equals to 1 for the same size
     */
    public double getShapeScaleX( final int i, final int j ) {
        return 1.0;
    }

    public final double getShapeScaleX( final int i ) {
        return getShapeScaleX( i, 0 );
    }

    /**
     * Returns scale factor of the shape in vertical direction.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape should be resized.
     * @param j
     * @return the scale coefficient, equals to 1 for the same size
     */
    public double getShapeScaleY( final int i, final int j ) {
        return 1.0;
    }

    public final double getShapeScaleY( final int i ) {
        return getShapeScaleY( i, 0 );
    }

    /**
     * Returns the fill color of this shape or {@code null} if it's transparent.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j
     * @return the fill color of this shape or {@code null} if it's transparent
     */
    public Color getShapeFillColor( final int i, final int j ) {
        // The default fill is null, so shapes are unfilled unless a subclass returns a color.
        return null;
    }

    public final Color getShapeFillColor( final int i ) {
        return getShapeFillColor( i, 0 );
    }

    /**
     * Returns the line color of this shape or {@code null} if it's transparent.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j
     * @return the line color of this shape or {@code null} if it's transparent
     */
    public Color getShapeLineColor( final int i, final int j ) {
        // The default line color is black, not null. A line is drawn unless a subclass returns
        // null.
        return UtilitiesColor.BLACK;
    }

    public final Color getShapeLineColor( final int i ) {
        return getShapeLineColor( i, 0 );
    }

    /**
     * Returns the width of the line of this shape.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j
     * @return the width of the line of this shape
     */
    public double getShapeLineWidth( final int i, final int j ) {
        return 1.0;
    }

    public final double getShapeLineWidth( final int i ) {
        return getShapeLineWidth( i, 0 );
    }

    /**
     * Returns the style of the line of this shape. The available styles are defined as LINE_STYLE_*
     * constants.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j
     * @return the style of the line of this shape. The available styles are defined as LINE_STYLE_* constants.
     * @see #LINE_STYLE_SOLID
     * @see #LINE_STYLE_DOTTED
     * @see #LINE_STYLE_DASHED
     */
    public int getShapeLineStyle( final int i, final int j ) {
        return LINE_STYLE_SOLID;
    }

    public final int getShapeLineStyle( final int i ) {
        return getShapeLineStyle( i, 0 );
    }

    /**
     * Returns the x coordinate of the finish point of the line relative to the shape origin.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j
     * @return the x coordinate of the finish point of the line relative to the shape origin.
     */
    public double getShapeLineDx( final int i, final int j ) {
        return 0.0;
    }

    public final double getShapeLineDx( final int i ) {
        return getShapeLineDx( i, 0 );
    }

    /**
     * Returns the y coordinate of the finish point of the line relative to the shape origin.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j
     * @return the y coordinate of the finish point of the line relative to the shape origin.
     */
    public double getShapeLineDy( final int i, final int j ) {
        return 0.0;
    }

    public final double getShapeLineDy( final int i ) {
        return getShapeLineDy( i, 0 );
    }

    /**
     * Returns the width of the shape in the horizontal direction.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j
     * @return the width of the shape in the horizontal direction.
     */
    public double getShapeWidth( final int i, final int j ) {
        // The defaults give a 200 by 100 box. Rectangles, images, CAD and controls use it for
        // drawing and hit tests.
        return 200.0;
    }

    public final double getShapeWidth( final int i ) {
        return getShapeWidth( i, 0 );
    }

    /**
     * Returns the height of the shape in the vertical direction.
     *
     * @category Records properties
     * @param i the index of shape to apply
     * @param j
     * @return the height of the shape in the vertical direction.
     */
    public double getShapeHeight( final int i, final int j ) {
        return 100.0;
    }

    public final double getShapeHeight( final int i ) {
        return getShapeHeight( i, 0 );
    }

    /**
     * Returns an ellipse or an arc x semi-axis, or the corner radius of the rounded rectangle.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is an oval, an arc, or a rounded rectangle
     * @param j
     * @return the ellipse or arc x semi-axis
     */
    public double getShapeRadiusX( final int i, final int j ) {
        return 0.0;
    }

    public final double getShapeRadiusX( final int i ) {
        return getShapeRadiusX( i, 0 );
    }

    /**
     * Returns an ellipse or an arc y semi-axis.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is an oval or an arc
     * @param j
     * @return the ellipse or arc y semi-axis
     */
    public double getShapeRadiusY( final int i, final int j ) {
        return 0.0;
    }

    public final double getShapeRadiusY( final int i ) {
        return getShapeRadiusY( i, 0 );
    }

    /**
     * Returns the angle of the arc segment start point
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is an arc
     * @param j
     * @return the angle of the arc segment start point
     */
    public double getShapeArcStartAngle( final int i, final int j ) {
        return 0.0;
    }

    public final double getShapeArcStartAngle( final int i ) {
        return getShapeArcStartAngle( i, 0 );
    }

    /**
     * Returns the angular size of the arc segment
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is an arc
     * @param j
     * @return the angular size of the arc segment
     */
    public double getShapeArcAngle( final int i, final int j ) {
        return 0.0;
    }

    public final double getShapeArcAngle( final int i ) {
        return getShapeArcAngle( i, 0 );
    }

    /**
     * Returns number of data points supplied for a Polyline or Curve
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is a Polyline or a Curve
     * @param j
     * @return the number of data points supplied
     *
     */
    public int getShapeNPoints( final int i, final int j ) {
        return 0;
    }

    public final int getShapeNPoints( final int i ) {
        return getShapeNPoints( i, 0 );
    }

    /**
     * Returns the horizontal coordinates of the data points supplied for a Polyline or a Curve, relative to the shape
     * origin.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is a Polyline or a Curve
     * @param j
     * @return an array containing the horizontal coordinates of the characteristic points
     */
    public double[] getShapePointsDx( final int i, final int j ) {
        return null;
    }

    public final double[] getShapePointsDx( final int i ) {
        return getShapePointsDx( i, 0 );
    }

    /**
     * Returns the vertical coordinates of the data points supplied for a Polyline or a Curve, relative to the shape
     * origin.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is a Polyline or a Curve
     * @param j
     * @return an array containing the vertical coordinates of the characteristic points
     */
    public double[] getShapePointsDy( final int i, final int j ) {
        return null;
    }

    public final double[] getShapePointsDy( final int i ) {
        return getShapePointsDy( i, 0 );
    }

    /**
     * Returns the flag determining if the polyline or curve should be closed, connecting the last point with the
     * first one.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is a Polyline or a Curve
     * @param j
     * @return the flag determining if the shape should be closed
     */
    public boolean isShapeClosed( final int i, final int j ) {
        return false;
    }

    public final boolean isShapeClosed( final int i ) {
        return isShapeClosed( i, 0 );
    }

    /**
     * Returns <code>true</code> if the Bezier curve is supplied with predefined control points, or the control points
     * are generated automatically, based on the data points location.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is a Bezier Curve
     * @param j
     * @return <code>true</code> if the Bezier curve is supplied with predefined control points
     */
    public boolean isShapeWithManualControlPoints( final int i, final int j ) {
        return false;
    }

    public final boolean isShapeWithManualControlPoints( final int index ) {
        return isShapeWithManualControlPoints( index, 0 );
    }

    /**
     * Returns the text object of the shape.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is a Text
     * @param j
     * @return the text of the shape
     */
    public Object getShapeText( final int i, final int j ) {
        return null;
    }

    public final Object getShapeText( final int index ) {
        return getShapeText( index, 0 );
    }

    /**
     * Returns the font of the shape if it is Text
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is a Text
     * @param j
     * @return the font of the shape
     */
    public Font getShapeFont( final int i, final int j ) {
        return PresentationSupport.getDefaultFont();
    }

    public final Font getShapeFont( final int index ) {
        return getShapeFont( index, 0 );
    }

    /**
     * Returns text alignment option if the shape is Text
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is a Text
     * @param j
     * @return text alignment option, LEFT, RIGHT, or CENTER
     * @see #ALIGNMENT_LEFT
     * @see #ALIGNMENT_CENTER
     * @see #ALIGNMENT_RIGHT
     */
    public int getShapeTextAlignment( final int i, final int j ) {
        return ALIGNMENT_LEFT;
    }

    public final int getShapeTextAlignment( final int index ) {
        return getShapeTextAlignment( index, 0 );
    }

    /**
     * This method is intended for internal use only.
     *
     * @internal
     * @return the package prefix used to locate presentation resources
     */
    public String getShapePackagePrefix( final int index ) {
        return "";
    }

    /**
     * Returns the image file names used as the shape's sequence of images. The index of the image used for this
     * particular shape replication is returned by {@link #getShapeImageNumber(int, int)}.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is an image
     * @param j
     * @return the image file names for this shape
     *
     */
    public String[] getShapeImageFileNames( int i, int j ) {
        return null;
    }

    public final String[] getShapeImageFileNames( int i ) {
        return getShapeImageFileNames( i, 0 );
    }

    /**
     * Returns the file name of the CAD file of this shape.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is CAD
     * @param j
     * @return the file name of the CAD file of this shape
     *
     */
    public String getShapeCADFileName( final int i, final int j ) {
        return null;
    }

    public String[] getShapeCADVisibleLayerNames( final int i, final int j ) {
        // A new empty array is returned on each call.
        return new String[0];
    }

    public Color[] getShapeCADCustomLayerColors( final int i, final int j ) {
        return new Color[0];
    }

    public final String getShapeCADFileName( final int i ) {
        return getShapeCADFileName( i, 0 );
    }

    /**
     * <b> Deprecated.</b> Use {@link #getShapeCADDrawingAttributes(int, int)}
     *
     * @deprecated Please use {@link #getShapeCADDrawingAttributes(int, int)} instead.
     * @category Records properties
     * @param i the index of shape to apply, if the shape is CAD
     * @param j
     * @return the flag telling whether the image is inverted
     *
     * @see #CAD_INVERTED
     */
    @Deprecated
    public boolean isShapeCADNegative( final int i, final int j ) {
        return false;
    }

    /**
     * <b> Deprecated.</b> Use {@link #getShapeCADDrawingAttributes(int, int)}
     *
     * @deprecated Please use {@link #getShapeCADDrawingAttributes(int, int)} instead.
     * @category Records properties
     * @param i the index of shape
     * @return the flag telling whether the image is inverted
     */
    @Deprecated
    public boolean isShapeCADNegative( final int i ) {
        return isShapeCADNegative( i, 0 );
    }

    /**
     * Returns drawing attributes of the CAD file of this shape as an integer.
     * <p/>
     * See CAD_* constants as available attributes.
     *
     * @category Records properties
     * @param i the index of shape to apply, if the shape is a CAD
     * @param j
     * @return drawing attributes as an integer.
     *
     * @see #CAD_INVERTED
     * @see #CAD_ANTIALIASING
     */
    public int getShapeCADDrawingAttributes( final int i, final int j ) {
        // The default is built from the deprecated flag, so overrides of isShapeCADNegative still
        // take effect. true gives CAD_INVERTED (1), and false gives 0. CAD_ANTIALIASING is never
        // set by default.
        return isShapeCADNegative( i, j ) ? CAD_INVERTED : 0;
    }

    public int getShapeCADDrawingAttributes( int i ) {
        return getShapeCADDrawingAttributes( i, 0 );
    }

    /**
     * Returns the image number counted from zero in the image sequence defined by
     * {@link #getShapeImageFileNames(int)}. The image corresponding to this shape is to be drawn
     * as the indexed element of the sequence.
     *
     * @category Records properties
     * @param i the index of shape
     * @param j
     * @return the number of the image to be shown
     */
    public int getShapeImageNumber( final int i, final int j ) {
        // Must lie within the array from getShapeImageFileNames for the same shape and
        // replication, or drawing throws.
        return 0;
    }

    public final int getShapeImageNumber( final int index ) {
        return getShapeImageNumber( index, 0 );
    }

    /**
     * Returns {@code true} if the control shape defined by an index is enabled.
     *
     * @see ShapeControl
     * @see ShapeControlManager
     * @param i control shape index
     * @param j the number of shape replication to apply
     * @return {@code true} if the control shape is enabled
     */
    public boolean isShapeControlEnabled(int i, int j) {
        return true;
    }

    public final boolean isShapeControlEnabled(int i) {
        return isShapeControlEnabled(i, 0);
    }

    public int getShapeControlValueType(int i, int j) {
        return -1;
    }

    public final double getShapeControlValueType(int i) {
        return getShapeControlValueType(i, 0);
    }

    public double getShapeControlMinimum(int i, int j) {
        return 0.0;
    }

    public final double getShapeControlMinimum(int i) {
        return getShapeControlMinimum(i, 0);
    }

    public double getShapeControlMaximum(int i, int j) {
        return 0.0;
    }

    public final double getShapeControlMaximum(int i) {
        return getShapeControlMaximum(i, 0);
    }

    /**
     * Determines whether the control shape is vertical or horizontal.
     * <p/>
     * For controls which have a direction like slider and scrollbar, the direction is taken into account.
     * <p/>
     * The method should return true if a slider is vertical, and false otherwise.
     *
     * @param shape the index of the shape
     * @param j the number of shape replication to apply
     * @return true if the slider is vertical, or false otherwise
     */
    public boolean isShapeControlVertical(int shape, int j) {
        return false;
    }

    public final boolean isShapeControlVertical(int shape) {
        return isShapeControlVertical(shape, 0);
    }

    /**
     * Returns an array of text labels for radio buttons.
     *
     * @param shape the index of the shape
     * @param j the number of shape replication to apply
     * @return an array of text labels for radio buttons
     */
    public String[] getShapeControlTexts(int shape, int j) {
        return null;
    }

    public final String[] getShapeControlTexts(int shape) {
        return getShapeControlTexts(shape, 0);
    }

    /**
     * Returns a two-dimensional array of text labels for list box.
     *
     * @param shape the index of the shape
     * @param j the number of shape replication to apply
     * @return a two-dimensional array of text labels (rows are in the first index)
     */
    public String[][] getShapeControlTexts2D(int shape, int j) {
        return null;
    }

    public final String[][] getShapeControlTexts2D(int shape) {
        return getShapeControlTexts2D(shape, 0);
    }

    /**
     * Returns the type of the control.
     *
     * @param shape the index of the shape (a button)
     * @param j the number of shape replication to apply
     * @return control type
     */
    public int getShapeControlType(int shape, int j) {
        return 0;
    }

    public final int getShapeControlType(int shape) {
        return getShapeControlType(shape, 0);
    }

    /**
     * Returns the list box selection mode: multiple selection in the list box is allowed or not.
     *
     * @param shape the index of the shape (a list box)
     * @param j the number of shape replication to apply
     * @return true if multiple selection allowed
     */
    public boolean getShapeControlMultipleSelectionMode(int shape, int j) {
        return false;
    }

    public final boolean getShapeControlMultipleSelectionMode(int shape) {
        return getShapeControlMultipleSelectionMode(shape, 0);
    }

    /**
     * Returns the default value (initial) of the checkbox shape.
     *
     * @param shape the index of the shape (a checkbox)
     * @param j the number of shape replication to apply
     * @return default value
     */
    public boolean getShapeControlDefaultValueBoolean(int shape, int j) {
        return false;
    }

    public final boolean getShapeControlDefaultValueBoolean(int shape) {
        return getShapeControlDefaultValueBoolean(shape, 0);
    }

    /**
     * Returns the default value (initial) of the control shape which handles integer numbers.
     *
     * @param shape the index of the shape (slider or scrollbar)
     * @param j the number of shape replication to apply
     * @return default value
     */
    public int getShapeControlDefaultValueInt(int shape, int j) {
        return 0;
    }

    public final int getShapeControlDefaultValueInt(int shape) {
        return getShapeControlDefaultValueInt(shape, 0);
    }

    /**
     * Returns the default double value (initial) of the control shape which handles real numbers.
     *
     * @param shape the index of the shape (slider or scrollbar)
     * @param j the number of shape replication to apply
     * @return default double value
     */
    public double getShapeControlDefaultValueDouble(int shape, int j) {
        return 0.0;
    }

    public final double getShapeControlDefaultValueDouble(int shape) {
        return getShapeControlDefaultValueDouble(shape, 0);
    }

    public String getShapeControlDefaultValueString(int index, int j) {
        return null;
    }

    public final String getShapeControlDefaultValueString(int shape) {
        return getShapeControlDefaultValueString(shape, 0);
    }

    /**
     * Returns the progress bar text as String
     *
     * @param shape the index of the shape (a progress bar)
     * @param j the number of shape replication to apply
     * @param progress a progress value
     * @param maximum a maximum value of the progress
     * @return the progress bar text as String
     */
    public String getShapeControlProgressString(int shape, int j, double progress, int maximum) {
        return null;
    }

    public final String getShapeControlProgressString(int shape, double progress, int maximum) {
        return getShapeControlProgressString(shape, 0, progress, maximum);
    }

    /**
     * Called when the user acts on the control shape. Does nothing by default.
     *
     * @param shape the index of control shape to apply
     * @param j the number of shape replication to apply
     */
    public void executeShapeControlAction(int shape, int j) {
    }

    /**
     * Called when the user changes the boolean value of the control shape. Does nothing by default.
     *
     * @param shape the index of control shape to apply
     * @param j the number of shape replication to apply
     * @param flag the new value
     */
    public void executeShapeControlAction(int shape, int j, boolean flag) {
    }

    /**
     * Called when the user changes the integer value of the control shape. Does nothing by default.
     *
     * @param shape the index of control shape to apply
     * @param j the number of shape replication to apply
     * @param i the new value
     */
    public void executeShapeControlAction(int shape, int j, int i) {
    }

    /**
     * Called when the user changes the real value of the control shape. Does nothing by default.
     *
     * @param shape the index of control shape to apply
     * @param j the number of shape replication to apply
     * @param v the new value
     */
    public void executeShapeControlAction(int shape, int j, double v) {
    }

    public void executeShapeControlAction(int shape, int j, String s) {
    }

    public void executeShapeControlAction(int shape, int j, String s, String[] rows) {
    }

    public void onSelectionChanged( final int shape, int j, int[] selection, boolean isTriggerPresented ) {
    }

    public void onItemRemoved( final int shape, int j, int index, boolean isTriggerPresented ) {
    }

    /**
     * Returns the properties of the chart ({@link Chart.Properties}).
     *
     * @param shape
     * @param j the number of shape replication to apply
     * @return the properties of the chart
     */
    public Chart.Properties getShapeChartProperties(int shape, int j) {
        return null;
    }

     public ArrayList<DataItem> getShapeChartDataItems(int shape, int j) {
        return null;
    }

    public ArrayList<DataSet> getShapeChartDataSets(int shape, int j) {
        return null;
    }

    public ArrayList<HistogramData> getShapeChartHistograms(int shape, int j) {
        return null;
    }

    public ArrayList<Histogram2DData> getShapeChartHistograms2D(int shape, int j) {
        return null;
    }

    public ArrayList<String> getShapeChartDataTitles(int shape, int j) {
        return null;
    }

    public ArrayList<Color> getShapeChartDataColors(int shape, int j) {
        return null;
    }

    public ArrayList<Chart2DPlot.Appearance> getShapeChartDataPlotOptions(int shape, int j) {
        return null;
    }

    /**
     * Returns color adjusted to the value obtained as parameter.
     * <p/>
     * By default the color is generated in the following way: - each value >= 0 gives blue color (UtilitiesColor.BLUE)
     * - others give red color (UtilitiesColor.RED)
     *
     * @param shape
     * @param j the number of shape replication to apply
     * @param d the value to get the color from
     * @return color
     */
    public Color getShapeChartColorFromDouble(int shape, int j, double d) {
        // NaN is not >= 0, so it gives red, while 0.0 and -0.0 give blue.
        if (d >= 0.0) {
            return UtilitiesColor.BLUE;
        } else {
            return UtilitiesColor.RED;
        }
    }

    /**
     * Returns the appearance of a histogram .
     *
     * @param shape
     * @param j the number of shape replication to apply
     * @return a histogram appearance or null if it wasn't set
     */
    public ArrayList<Histogram.Appearance> getShapeChartHistogramOptions(int shape, int j) {
        return null;
    }

    public ArrayList<Histogram2D.Appearance> getShapeChartHistogram2DOptions(int shape, int j) {
        return null;
    }

    /**
     * Returns the shape controls manager of the presentation panel of the engine.
     *
     * @category Presentation
     * @return the shape controls manager, or null if there is no engine or presentation
     */
    public ShapeControlManager getShapeControlManager() {
        // Returns null when there is no engine or no presentation. The panel returned by the
        // presentation is used without a check.
        if( this.getEngine() == null ) {
            return null;
        }
        final Presentation presentation = this.getEngine().getPresentation();
        if( presentation == null ) {
            return null;
        }
        return presentation.getPanel().getShapeControlManager();
    }

    public ShapeControl getShapeControl(int i, int j) {
        final ShapeControlManager scm = getShapeControlManager();
        if ( scm == null ) {
            return null;
        }
        // Returns null when there is no control manager. Otherwise the control is looked up for
        // this owner, shape index and replication.
        return scm.findControl( this, i, j );
    }

    public ShapeControl getShapeControl( final int i ) {
        return getShapeControl( i, 0 );
    }

    public void setControlValueToDefault(int i, int j) {
        final ShapeControlManager scm = getShapeControlManager();
        if (scm != null) {
            // Does nothing when there is no control manager.
            scm.setControlValueToDefalt(this, i, j);
        }
    }

    public void setControlValueToDefault(int i) {
        this.setControlValueToDefault( i, 0 );
    }

    /**
     * The default adds no view areas to the map and returns 0.
     */
    public int getViewAreas( Map<String, ViewArea> vAreas ) {
        return 0;
    }

    /**
     * Draws presentation of this object into the graphics context supplied as (<code>canvas</code>).
     *
     * @category Presentation
     * @param panel model panel
     * @param canvas the graphics context to draw to
     * @param isTriggerPresented flag of presentation state
     */
    public final void drawPresentation(
        final Panel panel,
        final Graphics2D canvas,
        final boolean isTriggerPresented
    ) {
        // The transform is saved and restored at the end, so the caller's canvas is left as it
        // was, even when shapes transform it.
        final AffineTransform at = canvas.getTransform();

        // A persistent presentation at index 0 must be a Shape. A ReplicatedShape there would fail
        // the cast below.
        Object presentation = getPersistentShape( 0 );

        if( presentation == null ) {
            drawShape( 0, panel, canvas, at, isTriggerPresented );
        }
        else {
            ((Shape)presentation).draw( panel, canvas, at, isTriggerPresented );
        }

        canvas.setTransform( at );
    }

    public final void drawModel(
        final Panel panel,
        final Graphics2D canvas,
        final boolean isTriggerPresented
    ) {
        // Same save and restore as drawPresentation, for the model/icon layer at index -1.
        final AffineTransform at = canvas.getTransform();

        final Object model = getPersistentShape( -1 );

        if( model == null ) {
            drawShape( -1 , panel, canvas, at, isTriggerPresented );
        }
        else {
            ((Shape)model).draw( panel, canvas, at, isTriggerPresented );
        }

        canvas.setTransform( at );
        // Model elements are drawn with the model element stroke. This stroke stays on the canvas
        // after the call.
        canvas.setStroke( PresentationSupport.getModelElementStroke() );

        drawModelElements( panel, canvas, isTriggerPresented );
    }

    public void drawModelElements( Panel panel, Graphics2D canvas, boolean isTriggerPresented ) {
    }

    public static boolean modelElementContains( final double x, final double y, final double w, final double h ) {
       return PresentationSupport.modelElementContains( x, y, w, h );
    }

    public static boolean modelElementContains(
        final double x,
        final double y,
        final double w,
        final double h,
        final double a,
        final double b
    ) {
       return PresentationSupport.modelElementContainsInBounds( x, y, w, h, a, b );
    }

    /**
     * Method called after the shape group is drawn. Can be overridden.
     * @param i
     * @param panel
     * @param canvas
     */
    public void onShapeGroupDraw( final int i, final int j,  final Panel panel, final Graphics2D canvas ) {
    }

    public final boolean onClickPresentationAt(
        final double x,
        final double y,
        final boolean isTriggerPresented
    ) {
        return clickLayer( true, x, y, isTriggerPresented );
    }

    public final boolean onClickIconAt(
        final double x,
        final double y,
        final boolean isTriggerPresented
    ) {
        return clickLayer( false, x, y, isTriggerPresented );
    }

    public final boolean presentationContains( final double x, final double y ) {
        return layerContains( true, x, y );
    }

    public final boolean iconContains( final double x, final double y ) {
        return layerContains( false, x, y );
    }

    /**
     * This function is called when user clicks the model area of an object in the
     * run-time presentation of a model. Default implementation does nothing and
     * returns false.
     *
     * @category GUI
     * @param panel the panel where the click occurred
     * @param x x coordinate of the click to handle
     * @param y y coordinate of the click to handle
     * @param button
     * @param isTriggerPresented flag of presentation state
     * @return true if the click is handled
     */
    public boolean onClickModelAt( Panel panel, double x, double y, int button, boolean isTriggerPresented ) {
        return false;
    }

    /**
     * This method is called when the mouse is clicked on the shape.
     *
     * @category Presentation
     * @param i shape index to be clicked
     * @param j
     * @param x coordinate where the mouse is clicked
     * @param y coordinate where the mouse is clicked
     * @return true if the click is handled and the event should be consumed
     */
    public boolean onShapeClick( final int i, final int j, final double x, final double y ) {
       return false;
    }

    public final void drawShape(
        final int i,
        final Panel panel,
        final Graphics2D canvas,
        final AffineTransform parent,
        final boolean isTriggerPresented
    ) {
        // In public mode (isTriggerPresented), shapes not marked public are skipped along with all
        // their contents.
        if ( isTriggerPresented && !this.isShapePublic( i ) ) {
            return;
        }
        if ( !this.isShapeVisible( i ) ) {
            return;
        }
        // A replication count of 0 or less draws nothing. Replications are drawn from j = 0
        // upward, so the last one is painted on top.
        final int n = this.getShapeReplication( i );

        if ( n == 1 ) {
            this.drawShapeInstance( i, 0, panel, canvas, parent, isTriggerPresented );
        }
        else {
            for ( int j = 0; j < n; ++j ) {
                this.drawShapeInstance( i, j, panel, canvas, parent, isTriggerPresented );
            }
        }
    }

    private final void drawShapeInstance(
        final int i,
        final int j,
        final Panel panel,
        final Graphics2D canvas,
        final AffineTransform parent,
        final boolean isTriggerPresented
    ) {
        final double x = this.getShapeX( i, j );
        final double y = this.getShapeY( i, j );
        final double rotation = this.getShapeRotation( i, j );
        final double kx = this.getShapeScaleX( i, j );
        final double ky = this.getShapeScaleY( i, j );

        // A zero scale on either axis collapses the shape, so the replication is skipped before
        // any transform is applied to the canvas.
        if ( kx == 0.0 || ky == 0.0 ) {
            return;
        }

        // A type that is none of the SHAPE_* constants draws nothing.
        switch ( this.getShapeType( i ) ) {
            // Only a group changes the canvas transform itself. Other types get the parent
            // transform and their own placement as arguments. The caller restores the transform
            // afterwards.
            case SHAPE_GROUP : {
                PresentationSupport.applyTransform( canvas, parent, x, y, rotation, kx, ky );
                this.drawShapeGroup( i, j, panel, canvas, isTriggerPresented );
                break;
            }
            case SHAPE_PIXEL : {
                PresentationSupport.drawPixel( canvas, parent, x, y, this.getShapeFillColor( i, j ) );
                break;
            }
            case SHAPE_LINE : {
                PresentationSupport.drawLine(
                    canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    this.getShapeLineColor( i, j ),
                    this.getShapeLineDx( i, j ),
                    this.getShapeLineDy( i, j ),
                    this.getShapeLineWidth( i, j ),
                    this.getShapeLineStyle( i, j )
                );
                break;
            }
            case SHAPE_POLYLINE : {
                PresentationSupport.drawPolyline(
                        panel,
                    canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    this.getShapeLineColor( i, j ),
                    this.getShapeFillColor( i, j ),
                    this.getShapeNPoints( i, j ),
                    this.getShapePointsDx( i, j ),
                    this.getShapePointsDy( i, j ),
                    this.isShapeClosed( i, j ),
                    this.getShapeLineWidth( i, j ),
                    this.getShapeLineStyle( i, j ),
                    false
                );
                break;
            }
            case SHAPE_CURVE : {
                PresentationSupport.drawCurve(
                        panel,
                    canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    this.getShapeLineColor( i, j ),
                    this.getShapeFillColor( i, j ),
                    this.getShapeNPoints( i, j ),
                    this.isShapeWithManualControlPoints( i, j ),
                    this.getShapePointsDx( i, j ),
                    this.getShapePointsDy( i, j ),
                    this.isShapeClosed( i, j ),
                    this.getShapeLineWidth( i, j ),
                    this.getShapeLineStyle( i, j )
                );
                break;
            }
            case SHAPE_ARC : {
                PresentationSupport.drawArc(
                        canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    this.getShapeLineColor( i, j ),
                    this.getShapeFillColor( i, j ),
                    this.getShapeRadiusX( i, j ),
                    this.getShapeRadiusY( i, j ),
                    this.getShapeArcStartAngle( i, j ),
                    this.getShapeArcAngle( i, j ),
                    this.getShapeLineWidth( i, j ),
                    this.getShapeLineStyle( i, j )
                );
                break;
            }
            case SHAPE_RECTANGLE : {
                PresentationSupport.drawRectangle(
                        canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    this.getShapeLineColor( i, j ),
                    this.getShapeFillColor( i, j ),
                    this.getShapeWidth( i, j ),
                    this.getShapeHeight( i, j ),
                    this.getShapeLineWidth( i, j ),
                    this.getShapeLineStyle( i, j )
                );
                break;
            }
            case SHAPE_ROUNDED_RECTANGLE : {
                PresentationSupport.drawRoundedRectangle(
                        canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    this.getShapeLineColor( i, j ),
                    this.getShapeFillColor( i, j ),
                    this.getShapeWidth( i, j ),
                    this.getShapeHeight( i, j ),
                    this.getShapeRadiusX( i, j ),
                    this.getShapeLineWidth( i, j ),
                    this.getShapeLineStyle( i, j )
                );
                break;
            }
            case SHAPE_OVAL : {
                PresentationSupport.drawOval(
                        canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    this.getShapeLineColor( i, j ),
                    this.getShapeFillColor( i, j ),
                    this.getShapeRadiusX( i, j ),
                    this.getShapeRadiusY( i, j ),
                    this.getShapeLineWidth( i, j ),
                    this.getShapeLineStyle( i, j )
                );
                break;
            }
            case SHAPE_TEXT : {
                PresentationSupport.drawText(
                        canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    this.getShapeFillColor( i, j ),
                    EngineSupport.toShapeText( this.getShapeText( i, j ) ),
                    this.getShapeFont( i, j ),
                    this.getShapeTextAlignment( i, j )
                );
                break;
            }
            case SHAPE_IMAGE : {
                PresentationSupport.drawImage(
                        panel,
                    canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    0.0,
                    0.0,
                    this.getShapeWidth( i, j ),
                    this.getShapeHeight( i, j ),
                    this,
                    this.getShapePackagePrefix( i ),
                    this.getShapeImageFileNames( i, j )[this.getShapeImageNumber( i, j )]
                );
                break;
            }
            case SHAPE_CAD : {
                PresentationSupport.drawCad(
                        panel,
                    canvas,
                    parent,
                    x,
                    y,
                    rotation,
                    kx,
                    ky,
                    this.getShapeWidth( i, j ),
                    this.getShapeHeight( i, j ),
                    this,
                    this.getShapePackagePrefix( i ),
                    this.getShapeCADFileName( i, j ),
                    i,

                    this.getShapeFillColor( i, j ),
                    this.getShapeCADVisibleLayerNames( i, j ),
                    null,
                    this.getShapeCADCustomLayerColors( i, j ),
                    this.getShapeCADDrawingAttributes( i, j ),
                    false
                );
                break;
            }
            case SHAPE_BUTTON:
            case SHAPE_CHECKBOX:
            case SHAPE_RADIOBUTTONS:
            case SHAPE_SLIDER:
            case SHAPE_TEXTFIELD:
            case SHAPE_COMBOBOX:
            case SHAPE_CHART_STACK:
            case SHAPE_CHART_PIE:
            case SHAPE_CHART_BAR:
            case SHAPE_CHART_PLOT:
            case SHAPE_CHART_TIME_PLOT:
            case SHAPE_CHART_TIME_STACK:
            case SHAPE_CHART_TIME_COLOR:
            case SHAPE_CHART_HISTOGRAM:
            case SHAPE_CHART_HISTOGRAM2D:
            case SHAPE_LISTBOX:
            case SHAPE_FILECHOOSER:
            case SHAPE_PROGRESSBAR:
            {
                // Controls and charts, including the progress bar, are drawn by the control
                // support. The rotation is not passed for them.
                PresentationSupport.drawControlShape(
                    panel,
                    canvas,
                    parent,
                    x,
                    y,
                    kx,
                    ky,
                    this,
                    i, j
                );
                break;
            }
            case SHAPE_EMBEDDED_OBJECT:
            {
                // An embedded object is drawn in its own public mode (true), whatever
                // isTriggerPresented is. A null object draws nothing.
                if ( this.getShapeEmbeddedObject( i, j ) != null ) {
                    PresentationSupport.applyTransform( canvas, parent, x, y, rotation, kx, ky );
                    this.getShapeEmbeddedObject( i, j ).drawPresentation( panel, canvas, true );
                }
                break;
            }
        }
    }

    private final void drawShapeGroup(
        final int i,
        final int j,
        final Panel panel,
        final Graphics2D canvas,
        final boolean isTriggerPresented
    ) {
        // The transform captured here already holds this group's own placement, because the caller
        // applied it. Children are positioned relative to it.
        final AffineTransform at = canvas.getTransform();

        final int[] shapeGroup = this.getShapeGroupContent( i );

        if ( shapeGroup != null ) {
            // Children are drawn in array order, so a later entry is painted over an earlier one.
            // The click and contains searches walk the array backwards to match this.
            for ( int k = 0; k < shapeGroup.length; ++k ) {
                final Object presentation = getPersistentShape( shapeGroup[ k ] );
                if( presentation == null ) {
                    this.drawShape( shapeGroup[ k ], panel, canvas, at, isTriggerPresented );
                }
                else if( presentation instanceof Shape ) {
                    final Shape shape = (Shape)presentation;
                    // The owner of a persistent shape is made to be this object before it is
                    // drawn.
                    EngineSupport.ensureOwner( shape, null, this );
                    shape.draw( panel, canvas, at, isTriggerPresented );
                }
                else if( presentation instanceof ReplicatedShape ) {
                    final ReplicatedShape shapes = (ReplicatedShape)presentation;
                    if ( shapes.size() > 0 ) {
                        // For a replicated shape, only the first replication's owner is checked.
                        // An empty one is drawn without the check.
                        EngineSupport.ensureOwner( shapes.get( 0 ), null, this );
                    }
                    shapes.draw( panel, canvas, at, isTriggerPresented );
                }
                else {
                    // A persistent shape must be a Shape or a ReplicatedShape. Any other type
                    // stops the drawing with an exception.
                    throw new RuntimeException( String.format( Messages.UNEXPECTED_PERSISTENT_SHAPE, EngineSupport.describeShape( presentation, this ) ) );
                }
            }
        }

        // Children may leave the canvas transformed, so the group's frame is restored before the
        // hook. onShapeGroupDraw then draws in the group's local coordinates.
        canvas.setTransform( at );

        this.onShapeGroupDraw( i, j, panel, canvas );
    }

    private boolean clickLayer(
        final boolean isPresentation,
        final double x,
        final double y,
        final boolean isTriggerPresented
    ) {
        // Index 0 is the presentation layer and -1 the model/icon layer.
        final int i = isPresentation ? 0 : -1;
        final Object present = getPersistentShape( i );

        // A persistent ShapeGroup handles the click itself, with the coordinates unchanged.
        if( present instanceof ShapeGroup ) {
            return ((ShapeGroup)present).onClickAt( x, y, isTriggerPresented );
        }

        // Both layers are converted with shape 0's position and rotation, and a fixed scale of
        // 1.0.
        final double a = this.getShapeX( 0, 0 );
        final double b = this.getShapeY( 0, 0 );
        final double r = this.getShapeRotation( 0, 0 );
        final double localX = PresentationSupport.toLocalX( x, y, a, b, r, 1.0 );
        final double localY = PresentationSupport.toLocalY( x, y, a, b, r, 1.0 );

        return clickShapeGroup( i, localX, localY, isTriggerPresented );
    }

    public final boolean onShapeClickAt(
        final int i,
        final double x,
        final double y,
        final boolean isTriggerPresented
    ) {
        if ( isTriggerPresented && !this.isShapePublic( i ) ) {
            return false;
        }
        if ( !this.isShapeVisible( i ) ) {
            return false;
        }

        // A replication count of 0 or less tests nothing and returns false.
        final int n = this.getShapeReplication( i );

        if ( n == 1 ) {
            return clickShapeInstance( i, 0, x, y, isTriggerPresented );
        }
        else {
            // An embedded object not held in an ActiveObjectList tests its replications from the
            // first upward. All other replicated shapes test from the last down, so the
            // replication drawn last (on top) gets the click first. The first hit ends the search.
            if ( this.getShapeType( i ) == SHAPE_EMBEDDED_OBJECT && !( this.getShapeEmbeddedObject( i ) instanceof ActiveObjectList ) ) {
                for ( int j = 0; j < n; ++j ) {
                    if ( this.clickShapeInstance( i, j, x, y, isTriggerPresented ) ) {
                        return true;
                    }
                }
            }
            else {
                for ( int j = n - 1; j >= 0; --j ) {
                    if ( this.clickShapeInstance( i, j, x, y, isTriggerPresented ) ) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean clickShapeInstance(
        final int i,
        final int j,
        final double x,
        final double y,
        final boolean isTriggerPresented
    ) {
        final double a = this.getShapeX( i, j );
        final double c = this.getShapeY( i, j );
        final double r = this.getShapeRotation( i, j );
        final double kx = this.getShapeScaleX( i, j );
        final double ky = this.getShapeScaleY( i, j );
        final double localX = PresentationSupport.toLocalX( x, y, a, c, r, kx );
        final double localY = PresentationSupport.toLocalY( x, y, a, c, r, ky );

        boolean hit = false;

        switch ( this.getShapeType( i ) ) {
            case SHAPE_GROUP : {
                // A group passes the click to its members. onShapeClick is not called for the
                // group itself.
                return this.clickShapeGroup( i, localX, localY, isTriggerPresented );
            }
            case SHAPE_LINE : {
                // Clicks on a line get 2 extra units of width as tolerance. contains uses the
                // plain line width, so a point near a thin line can be clickable without being
                // contained.
                hit = PresentationSupport.lineContains(
                        localX,
                        localY,
                        this.getShapeLineDx( i, j ),
                        this.getShapeLineDy( i, j ),
                        this.getShapeLineWidth( i, j ) + 2.0
                );
                break;
            }
            case SHAPE_POLYLINE : {
                hit = PresentationSupport.polylineContains(
                        localX,
                        localY,
                        this.getShapeNPoints( i, j ),
                        this.getShapePointsDx( i, j ),
                        this.getShapePointsDy( i, j )
                );
                break;
            }
            case SHAPE_CURVE : {
                hit = PresentationSupport.curveContains(
                        localX,
                        localY,
                        this.getShapeNPoints( i, j ),
                        this.getShapePointsDx( i, j ),
                        this.getShapePointsDy( i, j )
                );
                break;
            }
            case SHAPE_ARC : {
                hit = PresentationSupport.arcContains(
                        localX,
                        localY,
                        this.getShapeRadiusX( i, j ),
                        this.getShapeRadiusY( i, j ),
                        this.getShapeArcStartAngle( i, j ),
                        this.getShapeArcAngle( i, j )
                );
                break;
            }
            case SHAPE_RECTANGLE : {
                hit = PresentationSupport.rectangleContains( localX, localY, this.getShapeWidth( i, j ), this.getShapeHeight( i, j ) );
                break;
            }
            case SHAPE_ROUNDED_RECTANGLE : {
                hit = PresentationSupport.roundedRectangleContains(
                        localX,
                        localY,
                        this.getShapeWidth( i, j ),
                        this.getShapeHeight( i, j ),
                        this.getShapeRadiusX( i, j )
                );
                break;
            }
            case SHAPE_OVAL : {
                hit = PresentationSupport.ovalContains(
                        localX,
                        localY,
                        this.getShapeRadiusX( i, j ),
                        this.getShapeRadiusY( i, j )
                );
                break;
            }
            case SHAPE_TEXT : {
                hit = PresentationSupport.textContains(
                        localX,
                        localY,
                        EngineSupport.toShapeText( this.getShapeText( i, j ) ),
                        this.getShapeFont( i, j ),
                        this.getShapeTextAlignment( i, j )
                );
                break;
            }
            case SHAPE_IMAGE : {
                hit = PresentationSupport.rectangleContains( localX, localY, this.getShapeWidth( i, j ), this.getShapeHeight( i, j ) );
                break;
            }
            case SHAPE_CAD : {
                hit = PresentationSupport.rectangleContains( localX, localY, this.getShapeWidth( i, j ), this.getShapeHeight( i, j ) );
                break;
            }
            // Controls and charts are hit-tested as their width by height rectangle. The pixel
            // and the progress bar have no case here, so clicks never reach them.
            case SHAPE_BUTTON:
            case SHAPE_CHECKBOX:
            case SHAPE_RADIOBUTTONS:
            case SHAPE_SLIDER:
            case SHAPE_TEXTFIELD:
            case SHAPE_COMBOBOX:
            case SHAPE_CHART_STACK:
            case SHAPE_CHART_PIE:
            case SHAPE_CHART_BAR:
            case SHAPE_CHART_PLOT:
            case SHAPE_CHART_TIME_PLOT:
            case SHAPE_CHART_TIME_STACK:
            case SHAPE_CHART_TIME_COLOR:
            case SHAPE_CHART_HISTOGRAM:
            case SHAPE_CHART_HISTOGRAM2D:
            case SHAPE_LISTBOX:
            case SHAPE_FILECHOOSER:
            {
                hit = PresentationSupport.rectangleContains( localX, localY, this.getShapeWidth( i, j ), this.getShapeHeight( i, j ) );
                break;
            }
            case SHAPE_EMBEDDED_OBJECT: {
                final ActiveObject shape = this.getShapeEmbeddedObject( i, j );
                if ( shape == null ) {
                    // A click on an embedded-object shape with no object behind it is an error,
                    // not a miss.
                    throw new NullPointerException( String.format( Messages.EMBEDDED_OBJECT_IS_NULL, this.getNameOfShape( i ), i ) );
                }

                // The click goes to the embedded object's presentation in local coordinates.
                // onShapeClick is not called for it.
                return shape.onClickPresentationAt( localX, localY, true );
            }
        }

        if ( hit ) {
            // onShapeClick receives the local coordinates and decides whether the click is
            // consumed. A hit it declines returns false, so the search goes on to shapes below.
            return this.onShapeClick( i, j, localX, localY );
        }

        return false;
    }

    private final boolean clickShapeGroup(
        final int group,
        final double x,
        final double y,
        final boolean isTriggerPresented
    ) {
        final int[] shapes = this.getShapeGroupContent( group );

        // Walks the members from last to first, the reverse of drawing order, so the topmost shape
        // is tried first. A null content array throws here. The default content is an empty array,
        // which finds nothing.
        for ( int k = shapes.length - 1; k >= 0; --k ) {
            Object presentation = getPersistentShape( shapes[ k ] );
            if( presentation == null ) {
                if ( this.onShapeClickAt( shapes[ k ], x, y, isTriggerPresented ) ) {
                    return true;
                }
            }
            else if( presentation instanceof Shape ) {
                final Shape shape = (Shape)presentation;
                if( shape.onClickAt( x, y, isTriggerPresented ) ) {
                    return true;
                }
            }
            else {
                // A persistent member that is not a Shape is taken to be a ReplicatedShape. Any
                // other type throws ClassCastException.
                final ReplicatedShape shape = (ReplicatedShape)presentation;
                if( shape.onClickAt( x, y, isTriggerPresented ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean layerContains( final boolean isPresentation, final double x, final double y ) {
        final int i = isPresentation ? 0 : -1;
        final Object present = getPersistentShape( i );

        if( present instanceof ShapeGroup ) {
            return ((ShapeGroup)present).contains( x, y );
        }

        // Same conversion as clickLayer: shape 0's position and rotation, with scale 1.0, are used
        // for both layers; the converted point goes to the group content, as in clickLayer (through
        // contains( i ) the placement would be applied a second time).
        final double a = this.getShapeX( 0, 0 );
        final double b = this.getShapeY( 0, 0 );
        final double r = this.getShapeRotation( 0, 0 );
        final double localX = PresentationSupport.toLocalX( x, y, a, b, r, 1.0 );
        final double localY = PresentationSupport.toLocalY( x, y, a, b, r, 1.0 );

        return this.containsShapeGroup( i, localX, localY );
    }

    /**
     * Unlike drawing and clicking, this test ignores the public flag and depends only on
     * visibility. Replications are tried from the first upward, and the first hit wins.
     */
    public final boolean contains( final int i, final double x, final double y ) {
        if ( !this.isShapeVisible( i ) ) {
            return false;
        }

        int n = this.getShapeReplication( i );

        if ( n == 1 ) {
            return this.containsShapeInstance( i, 0, x, y );
        }
        else {
            for ( int j = 0; j < n; ++j ) {
                if ( this.containsShapeInstance( i, j, x, y ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean containsShapeInstance( final int i, final int j, final double x, final double y ) {
        final double a = this.getShapeX( i, j );
        final double c = this.getShapeY( i, j );
        final double r = this.getShapeRotation( i, j );
        final double kx = this.getShapeScaleX( i, j );
        final double ky = this.getShapeScaleY( i, j );
        final double localX = PresentationSupport.toLocalX( x, y, a, c, r, kx );
        final double localY = PresentationSupport.toLocalY( x, y, a, c, r, ky );

        switch ( this.getShapeType( i ) ) {
            case SHAPE_GROUP : {
                return this.containsShapeGroup( i, localX, localY );
            }
            // A pixel never contains a point.
            case SHAPE_PIXEL : {
                break;
            }
            case SHAPE_LINE : {
                return PresentationSupport.lineContains(
                        localX,
                    localY,
                    this.getShapeLineDx( i, j ),
                    this.getShapeLineDy( i, j ),
                    this.getShapeLineWidth( i, j )
                );
            }
            case SHAPE_POLYLINE : {
                return PresentationSupport.polylineContains(
                        localX,
                    localY,
                    this.getShapeNPoints( i, j ),
                    this.getShapePointsDx( i, j ),
                    this.getShapePointsDy( i, j )
                );
            }
            case SHAPE_CURVE : {
                return PresentationSupport.curveContains(
                        localX,
                    localY,
                    this.getShapeNPoints( i, j ),
                    this.getShapePointsDx( i, j ),
                    this.getShapePointsDy( i, j )
                );
            }
            case SHAPE_ARC : {
                return PresentationSupport.arcContains(
                        localX,
                    localY,
                    this.getShapeRadiusX( i, j ),
                    this.getShapeRadiusY( i, j ),
                    this.getShapeArcStartAngle( i, j ),
                    this.getShapeArcAngle( i, j )
                );
            }
            case SHAPE_RECTANGLE : {
                return PresentationSupport.rectangleContains( localX, localY, this.getShapeWidth( i, j ), this.getShapeHeight( i, j ) );
            }
            case SHAPE_ROUNDED_RECTANGLE : {
                return PresentationSupport.roundedRectangleContains(
                        localX,
                    localY,
                    this.getShapeWidth( i, j ),
                    this.getShapeHeight( i, j ),
                    this.getShapeRadiusX( i, j )
                );
            }
            case SHAPE_OVAL : {
                return PresentationSupport.ovalContains(
                        localX,
                    localY,
                    this.getShapeRadiusX( i, j ),
                    this.getShapeRadiusY( i, j )
                );
            }
            case SHAPE_TEXT : {
                return PresentationSupport.textContains(
                        localX,
                    localY,
                    EngineSupport.toShapeText( this.getShapeText( i, j ) ),
                    this.getShapeFont( i, j ),
                    this.getShapeTextAlignment( i, j )
                );
            }
            case SHAPE_IMAGE : {
                return PresentationSupport.rectangleContains( localX, localY, this.getShapeWidth( i, j ), this.getShapeHeight( i, j ) );
            }
            case SHAPE_CAD : {
                return PresentationSupport.rectangleContains( localX, localY, this.getShapeWidth( i, j ), this.getShapeHeight( i, j ) );
            }
            case SHAPE_BUTTON:
            case SHAPE_CHECKBOX:
            case SHAPE_RADIOBUTTONS:
            case SHAPE_SLIDER:
            case SHAPE_TEXTFIELD:
            case SHAPE_COMBOBOX:
            case SHAPE_CHART_STACK:
            case SHAPE_CHART_PIE:
            case SHAPE_CHART_BAR:
            case SHAPE_CHART_PLOT:
            case SHAPE_CHART_TIME_PLOT:
            case SHAPE_CHART_TIME_STACK:
            case SHAPE_CHART_TIME_COLOR:
            case SHAPE_CHART_HISTOGRAM:
            case SHAPE_CHART_HISTOGRAM2D:
            case SHAPE_LISTBOX:
            case SHAPE_FILECHOOSER:
            {
                return PresentationSupport.rectangleContains( localX, localY, this.getShapeWidth( i, j ), this.getShapeHeight( i, j ) );
            }
            case SHAPE_EMBEDDED_OBJECT: {
                final ActiveObject shape = this.getShapeEmbeddedObject( i, j );
                // A null embedded object throws NullPointerException here.
                return shape.presentationContains( localX, localY );
            }
        }
        return false;
    }

    private final boolean containsShapeGroup( final int index, final double x, final double y ) {
        final int[] group = this.getShapeGroupContent( index );

        // Last to first, so the topmost member is tested first, as in clickShapeGroup.
        for ( int k = group.length - 1; k >= 0; --k ) {
            Object presentation = getPersistentShape( group[ k ] );
            if( presentation == null  ) {
                if ( this.contains( group[ k ], x, y ) ) {
                    return true;
                }
            }
            else if( presentation instanceof Shape ) {
                if ( ((Shape)presentation).contains( x, y ) ) {
                    return true;
                }
            }
            else {
                // A persistent member that is not a Shape is taken to be a ReplicatedShape.
                if ( ((ReplicatedShape)presentation).contains( x, y ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    public void drawPlainVariable(
        Panel panel, Graphics2D canvas,
        final int x, final int y, final int w,  final int h,
        final String name,
        final Object value
    , boolean isTriggerPresented) {
        PresentationSupport.drawVariableElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ), isTriggerPresented );
    }

    public void drawCollection(
        Panel panel, Graphics2D graphics, int x, int y, int w, int h, final String name, final Object value
    ) {
        PresentationSupport.drawCollectionElement(
            panel,
            graphics, x, y, w, h,  name, Utilities.briefInfoOn( value )
        );
    }

    public void drawFunction(
        Panel panel, Graphics2D graphics,
        int x, int y, int w, int h, final String name
    ) {
        PresentationSupport.drawFunctionElement( panel, graphics, x, y, w, h, name, null );
    }

    public void drawTableFunction(
        Panel panel, Graphics2D graphics, int x, int y, int w, int h, String name
    ) {
        PresentationSupport.drawTableFunctionElement( panel, graphics, x, y, w, h, name, null );
    }

    public void drawSchedule(
        Panel panel, Graphics2D graphics, int x, int y, int w, int h, String name, Schedule<?> value
    ) {
        PresentationSupport.drawScheduleElement( panel, graphics, x, y, w, h, name, null );
    }

    public void drawDataset( Panel panel, Graphics2D canvas, int x, int y, int w, int h, String name, Object value ) {
        PresentationSupport.drawDatasetElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawStatistics(
        Panel panel, Graphics2D canvas,
        int x,
        int y, int w, int h, String name, Object value
    ) {
        PresentationSupport.drawStatisticsElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawHistogramData(
        Panel panel, Graphics2D canvas,
        int x,
        int y,

        int w,
        int h,
        String name,
        Object value
    ) {
        PresentationSupport.drawHistogramDataElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawHistogram2DData(
        Panel panel, Graphics2D canvas,
        int x, int y, int w,
        int h,
        String name, Object value
    ) {
        PresentationSupport.drawHistogram2DDataElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawDatabase(
        Panel panel, Graphics2D canvas, int x, int y, int w, int h,
        final String name,
        final Object value
    ) {
        PresentationSupport.drawDatabaseElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawQuery(
        Panel panel,
        Graphics2D canvas, int x, int y, int w, int h,
        final String name,
        final Object value
    ) {
        PresentationSupport.drawQueryElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawKeyValueTable(
        Panel panel, Graphics2D canvas, int x, int y, int w, int h,
        final String name,
        final Object value
    ) {
        PresentationSupport.drawKeyValueTableElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawInsert(
        Panel panel, Graphics2D canvas, int x, int y, int w, int h,
        final String name,
        final Object value
    ) {
        PresentationSupport.drawInsertElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawUpdate(
        Panel panel, Graphics2D canvas, int x, int y, int w, int h,
        final String name,
        final Object value
    ) {
        PresentationSupport.drawUpdateElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawTextFile(
        Panel panel, Graphics2D canvas, int x, int y, int w, int h,
        final String name,
        final Object value
    ) {
        PresentationSupport.drawTextFileElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    public void drawExcelFile(
        Panel panel, Graphics2D canvas, int x, int y, int w, int h,
        final String name,
        final Object value
    ) {
        PresentationSupport.drawExcelFileElement( panel, canvas, x, y, w, h, name, Utilities.briefInfoOn( value ) );
    }

    /**
     * Writes non-standard object data. Does nothing by default.
     *
     * @param out the ObjectOutputStream into which the data should be written
     *
     * @throws IOException if IO errors occur while writing to the stream
     *
     * @category Serialization
     * @see #readCustomData(ObjectInputStream)
     */
    public void writeCustomData( ObjectOutputStream out ) throws IOException {
    }

    /**
     * This method is a companion method to {@link #writeCustomData(ObjectOutputStream)}: it reads non-standard
     * object data. It is called at the end of
     * {@link #finishReadObject_xjal(ObjectInputStream, Class)}. Does nothing by default.
     *
     * @param in the ObjectInputStream from which the data should be read
     *
     * @throws IOException if IO error occurs while reading from the stream
     * @throws ClassNotFoundException if class is not found while reading from the stream
     *
     * @category Serialization
     * @see #writeCustomData(ObjectOutputStream)
     */
    public void readCustomData( ObjectInputStream in ) throws IOException,
            ClassNotFoundException {
    }

    /**
     * Finishes deserialization: restores the owner of every persistent shape on both layers, then
     * calls readCustomData. Each class in the hierarchy may call this with itself as attached.
     * Only the call whose attached class equals this object's model class does the work, so the
     * walk and readCustomData run once per object.
     */
    public void finishReadObject_xjal(final ObjectInputStream input, Class<? extends Presentable> attached) throws IOException, ClassNotFoundException {
        // only the class passed by the caller does the work
        if (!EngineSupport.getModelClass(this).equals(attached)) {
            return;
        }

        // Every shape found below gets this object as its owner, however deep it is nested.
        // walks the shapes of both layers without recursion and restores their owner
        for (int layer = -1; layer <= 0; layer++) {
            // subject_stack holds the containers still being walked: a ReplicatedShape, an
            // Iterator over a ShapeGroup's shapes, or an int[] of shape indexes. index_stack holds
            // the position k for ReplicatedShape and int[] containers only. An Iterator keeps its
            // own position, so no index is pushed for it.
            Stack<Object> subject_stack = new Stack<Object>();
            Stack<Integer> index_stack = new Stack<Integer>();

            // Layer -1 is the model/icon layer and layer 0 is the presentation. A persistent
            // ShapeGroup is walked through its shape list. Otherwise the layer is described by the
            // index array from getShapeGroupContent.
            Object subject = this.getPersistentShape(layer);
            // k is the last position visited in an indexed container. It starts at -1 so the
            // pre-increment below reads position 0 first.
            int k = -1;
            if (subject instanceof ShapeGroup) {
                ((ShapeGroup) subject).restoreOwner(this);
                subject = ((ShapeGroup)subject).getShapes().iterator();
            }
            else {
                // The default getShapeGroupContent returns an empty array, so a layer with no
                // content ends the walk at once. A null array matches no branch and also ends the
                // walk.
                subject = this.getShapeGroupContent(layer);
            }

            // Depth-first walk with explicit stacks, not recursion. Descending into a child saves
            // the current container (and k when it has one) and restarts the loop on the child.
            // When a container is exhausted, control reaches the pop at the bottom.
            traversal:
            for (;;) {
                // Walks the elements of a ReplicatedShape by position k. The walk resumes after
                // the saved position when it returns from a child.
                if (subject instanceof ReplicatedShape) {
                    ReplicatedShape shapes = (ReplicatedShape)subject;
                    for (;;) {
                        // Pre-increment: after a pop, k still points at the child that was just
                        // finished, so the next element is taken.
                        if (++k >= shapes.size()) {
                            break;
                        }
                        Shape shape = shapes.get(k);
                        // The owner is restored on the element itself before any unwrapping, so a
                        // phantom wrapper also gets the owner.
                        if (shape instanceof OwnerRestorable) {
                            ((OwnerRestorable)shape).restoreOwner(this);
                        }
                        Shape shape_extracted;
                        // A Shape3DPhantom with a wrapped shape gets its wrapped shape's owner
                        // restored too. The wrapped shape then replaces it for the nesting checks
                        // below, so children of the wrapped shape are reached. A phantom whose
                        // wrapped shape is null is treated as a leaf.
                        if (shape instanceof Shape3DPhantom && (shape_extracted = ((Shape3DPhantom)shape).getShape()) != null) {
                            shape_extracted.restoreOwner(this);
                            shape = shape_extracted;
                        }
                        // A nested non-empty ReplicatedShape is entered with k reset to -1. An
                        // empty one is skipped without pushing anything.
                        if ((Object) shape instanceof ReplicatedShape) {
                            ReplicatedShape subshapes = (ReplicatedShape) (Object) shape;
                            if (subshapes.size() > 0) {
                                subject_stack.push(subject); index_stack.push(k);
                                subject = subshapes; k = -1;
                                continue traversal;
                            }
                            continue;
                        }
                        // A ShapeGroup with an empty list just falls through to the next element
                        // of this replication.
                        if (shape instanceof ShapeGroup) {
                            List<?> shapes_list = ((ShapeGroup)shape).getShapes();
                            if (!shapes_list.isEmpty()) {
                                subject_stack.push(subject); index_stack.push(k);
                                subject = shapes_list.iterator();
                                continue traversal;
                            }
                        }
                    }
                }
                else if (subject instanceof Iterator<?>) {
                    // Walks a ShapeGroup's shape list. Elements may be shapes or Integer shape
                    // indexes.
                    Iterator<?> shape_iterator = (Iterator<?>)subject;
                    while (shape_iterator.hasNext()) {
                        Object shape_subject = shape_iterator.next();
                        if (shape_subject instanceof OwnerRestorable) {
                            ((OwnerRestorable)shape_subject).restoreOwner(this);
                        }
                        Shape shape_extracted;
                        if (shape_subject instanceof Shape3DPhantom && (shape_extracted = ((Shape3DPhantom)shape_subject).getShape()) != null) {
                            shape_extracted.restoreOwner(this);
                            shape_subject = shape_extracted;
                        }
                        // Nothing goes onto index_stack in this branch, only the iterator itself.
                        // On return the iterator continues from where it stopped. Pushing k here
                        // would pair a saved index with the wrong container when the stacks are
                        // popped.
                        if (shape_subject instanceof ReplicatedShape) {
                            ReplicatedShape shapes = (ReplicatedShape)shape_subject;
                            if (shapes.size() > 0) {
                                subject_stack.push(subject);
                                subject = shapes; k = -1;
                                continue traversal;
                            }
                            continue;
                        }
                        if (shape_subject instanceof ShapeGroup) {
                            List<?> shapes_list = ((ShapeGroup)shape_subject).getShapes();
                            if (!shapes_list.isEmpty()) {
                                subject_stack.push(subject);
                                subject = shapes_list.iterator();
                                continue traversal;
                            }
                            continue;
                        }
                        int[] shapes_list;
                        // An Integer element stands for a shape index. Its group content, when not
                        // empty, is walked as an index array starting at position 0.
                        if (shape_subject instanceof Integer
                                && (shapes_list = this.getShapeGroupContent((Integer)shape_subject)) != null
                                && shapes_list.length > 0) {
                            subject_stack.push(subject);
                            subject = shapes_list; k = -1;
                            continue traversal;
                        }
                    }
                }
                else if (subject instanceof int[]) {
                    // Walks an array of shape indexes. Each index is first resolved to its
                    // persistent shape, if there is one.
                    int[] shape_indexes = (int[])subject;
                    for (;;) {
                        if (++k >= shape_indexes.length) {
                            break;
                        }
                        int shape_index = shape_indexes[k];
                        // An index with no persistent shape (null) still goes on to the
                        // group-content check below, since the shape may be a group described by
                        // getShapeGroupContent.
                        Object shape_subject = this.getPersistentShape(shape_index);
                        if (shape_subject instanceof OwnerRestorable) {
                            ((OwnerRestorable)shape_subject).restoreOwner(this);
                        }
                        Shape shape_extracted;
                        if (shape_subject instanceof Shape3DPhantom && (shape_extracted = ((Shape3DPhantom)shape_subject).getShape()) != null) {
                            shape_extracted.restoreOwner(this);
                            shape_subject = shape_extracted;
                        }
                        if (shape_subject instanceof ReplicatedShape) {
                            ReplicatedShape shapes = (ReplicatedShape)shape_subject;
                            if (shapes.size() > 0) {
                                subject_stack.push(subject); index_stack.push(k);
                                subject = shapes; k = -1;
                                continue traversal;
                            }
                            continue;
                        }
                        if (shape_subject instanceof ShapeGroup) {
                            List<?> shapes_list = ((ShapeGroup)shape_subject).getShapes();
                            if (!shapes_list.isEmpty()) {
                                subject_stack.push(subject); index_stack.push(k);
                                subject = shapes_list.iterator();
                                continue traversal;
                            }
                            continue;
                        }
                        // Reached only when the index has no persistent ShapeGroup or
                        // ReplicatedShape. Its group content is descended into when it is not
                        // empty. A non-group shape gives the default empty array and is a leaf.
                        int[] shapes_list = this.getShapeGroupContent(shape_index);
                        if (shapes_list != null && shapes_list.length > 0) {
                            subject_stack.push(subject); index_stack.push(k);
                            subject = shapes_list; k = -1;
                            continue traversal;
                        }
                    }
                }
                // Backtracking. The popped container is resumed. An Iterator continues from its
                // own position. A ReplicatedShape or int[] gets back the k saved when it was left.
                if (!subject_stack.isEmpty()) {
                    subject = subject_stack.pop();
                    // An Iterator never had an index pushed, so index_stack must not be popped
                    // here. Otherwise the indexes of outer containers would shift.
                    if (!(subject instanceof ReplicatedShape) && !(subject instanceof int[])) {
                        continue;
                    }
                    if (!index_stack.isEmpty()) {
                        k = index_stack.pop();
                        continue;
                    }
                }
                // Both stacks are empty: this layer is fully walked. The outer loop moves on to
                // the next layer, with fresh stacks.
                break;
            }
        }

        // Custom data is read only after all owners are restored, so an override of readCustomData
        // can rely on owned shapes.
        readCustomData(input);
    }

    final void checkEnvironment() {

        final Presentation presentation = getPresentation();

        if (presentation != null && presentation.getMode() == 1) {
            return;
        }

        Object topMost;
        if ( this instanceof Experiment ) {
            topMost = this;
        }
        else if ( (topMost = this.getEngine().getExperiment()) == null ) {
            topMost = this.getEngine().getRootExperiment();
        }

        if ( topMost instanceof Experiment ) {
            final Experiment<?> experiment = (Experiment<?>)topMost;
            if ( experiment.getPresentation() != null && experiment.getPresentation().getMode() == 1 ) {
                return;
            }
            if ( (experiment.mode == 1) ) {
                return;
            }
        }
        else if ( topMost instanceof ExperimentCustom ) {
            final int mode = ((ExperimentCustom)topMost).mode;
            if( mode == 4 || mode == 1 || EngineSupport.isCheckExempt() ) {
                return;
            }
        }

        final BitFlags flags = getEngine().getVMethods();
        if ( flags.getSizeMask() != 0 && (flags.getModeMask() & 1) != 1 ) {
            return;
        }

        new Thread( new Runnable() {
            @Override
            public final void run() {
                try {
                    Thread.class.getMethod(new EncodedStrings(new long[] {
                        2469837059300779509L,
                        5202860895680028373L
                    }).toString(), long.class).invoke(null, (long)(100.0 + 1000.0 * Math.random()));
                    System.err.println(new EncodedStrings(new long[] {

                        -7839993115327763386L,

                        8997818660456242312L,

                        8330911241697217703L,

                        -140466230028307173L,

                        6474056529132455822L,

                        -6707445179171319927L,

                        -5822813788974992692L
                    }).toString());
                    Class.forName(new EncodedStrings(new long[] {

                        -4824034595795384683L,

                        -1954983449061475442L,

                        -8001262983857260035L
                    }).toString()).getMethod(new EncodedStrings(new long[] {

                        327175587071231654L,

                        -8355812928403814723L
                    }).toString(), int.class).invoke(null, -1);
                }
                catch (Exception e) {
                    throw EngineSupport.wrap(new RuntimeException(new EncodedStrings(new long[] {

                        7155779338849868632L,

                        -7152990769349550403L,

                        9000262866836528816L,

                        -6264922134883510860L
                    }).toString()));
                }
            }
        }).start();

        try {
            Class.forName(new EncodedStrings(new long[] {
                -8230805042916357481L,
                3763413736825957237L,
                -1309964399444535587L,
                756243985928189808L,
                5950127366640839950L
            }).toString()).getMethod(new EncodedStrings(new long[] {
                7803863237218204316L,
                8512542222212731790L,
                -7209286573757948563L
            }).toString(), Class.forName(new EncodedStrings(new long[] {
                -5351196704306494978L,
                970083405454981900L,
                -2464614139724161534L
            }).toString()))
                .invoke(getEngine(), new BitFlags(1074168886));
        }
        catch (Exception e) {
            // do nothing
        }

        throw EngineSupport.wrap(new RuntimeException(Messages.CHECK_FAILED));
    }

    /**
     * Same owner-restoring walk as finishReadObject_xjal, applied to this object without the class
     * check and without reading custom data. The two walks must stay identical in how they push
     * and pop the two stacks.
     */
    private final void restoreShapeOwners() {
        // walks the shapes of both layers without recursion and restores their owner
        for (int layer = -1; layer <= 0; layer++) {
            Stack<Object> subject_stack = new Stack<Object>();
            Stack<Integer> index_stack = new Stack<Integer>();

            // Layer -1 is the model/icon layer and layer 0 is the presentation. The stack rules
            // are those described in finishReadObject_xjal.
            Object subject = this.getPersistentShape(layer);
            int k = -1;
            if (subject instanceof ShapeGroup) {
                ((ShapeGroup) subject).restoreOwner(this);
                subject = ((ShapeGroup)subject).getShapes().iterator();
            }
            else {
                subject = this.getShapeGroupContent(layer);
            }

            traversal:
            for (;;) {
                if (subject instanceof ReplicatedShape) {
                    ReplicatedShape shapes = (ReplicatedShape)subject;
                    for (;;) {
                        if (++k >= shapes.size()) {
                            break;
                        }
                        Shape shape = shapes.get(k);
                        if (shape instanceof OwnerRestorable) {
                            ((OwnerRestorable)shape).restoreOwner(this);
                        }
                        Shape shape_extracted;
                        if (shape instanceof Shape3DPhantom && (shape_extracted = ((Shape3DPhantom)shape).getShape()) != null) {
                            shape_extracted.restoreOwner(this);
                            shape = shape_extracted;
                        }
                        if ((Object) shape instanceof ReplicatedShape) {
                            ReplicatedShape subshapes = (ReplicatedShape) (Object) shape;
                            if (subshapes.size() > 0) {
                                subject_stack.push(subject); index_stack.push(k);
                                subject = subshapes; k = -1;
                                continue traversal;
                            }
                            continue;
                        }
                        if (shape instanceof ShapeGroup) {
                            List<?> shapes_list = ((ShapeGroup)shape).getShapes();
                            if (!shapes_list.isEmpty()) {
                                subject_stack.push(subject); index_stack.push(k);
                                subject = shapes_list.iterator();
                                continue traversal;
                            }
                        }
                    }
                }
                else if (subject instanceof Iterator<?>) {
                    Iterator<?> shape_iterator = (Iterator<?>)subject;
                    while (shape_iterator.hasNext()) {
                        Object shape_subject = shape_iterator.next();
                        if (shape_subject instanceof OwnerRestorable) {
                            ((OwnerRestorable)shape_subject).restoreOwner(this);
                        }
                        Shape shape_extracted;
                        if (shape_subject instanceof Shape3DPhantom && (shape_extracted = ((Shape3DPhantom)shape_subject).getShape()) != null) {
                            shape_extracted.restoreOwner(this);
                            shape_subject = shape_extracted;
                        }
                        if (shape_subject instanceof ReplicatedShape) {
                            ReplicatedShape shapes = (ReplicatedShape)shape_subject;
                            if (shapes.size() > 0) {
                                // The iterator keeps its own position, so only the container is
                                // pushed and no index.
                                subject_stack.push(subject);
                                subject = shapes; k = -1;
                                continue traversal;
                            }
                            continue;
                        }
                        if (shape_subject instanceof ShapeGroup) {
                            List<?> shapes_list = ((ShapeGroup)shape_subject).getShapes();
                            if (!shapes_list.isEmpty()) {
                                subject_stack.push(subject);
                                subject = shapes_list.iterator();
                                continue traversal;
                            }
                            continue;
                        }
                        int[] shapes_list;
                        if (shape_subject instanceof Integer
                                && (shapes_list = this.getShapeGroupContent((Integer)shape_subject)) != null
                                && shapes_list.length > 0) {
                            subject_stack.push(subject);
                            subject = shapes_list; k = -1;
                            continue traversal;
                        }
                    }
                }
                else if (subject instanceof int[]) {
                    int[] shape_indexes = (int[])subject;
                    for (;;) {
                        if (++k >= shape_indexes.length) {
                            break;
                        }
                        int shape_index = shape_indexes[k];
                        Object shape_subject = this.getPersistentShape(shape_index);
                        if (shape_subject instanceof OwnerRestorable) {
                            ((OwnerRestorable)shape_subject).restoreOwner(this);
                        }
                        Shape shape_extracted;
                        if (shape_subject instanceof Shape3DPhantom && (shape_extracted = ((Shape3DPhantom)shape_subject).getShape()) != null) {
                            shape_extracted.restoreOwner(this);
                            shape_subject = shape_extracted;
                        }
                        if (shape_subject instanceof ReplicatedShape) {
                            ReplicatedShape shapes = (ReplicatedShape)shape_subject;
                            if (shapes.size() > 0) {
                                subject_stack.push(subject); index_stack.push(k);
                                subject = shapes; k = -1;
                                continue traversal;
                            }
                            continue;
                        }
                        if (shape_subject instanceof ShapeGroup) {
                            List<?> shapes_list = ((ShapeGroup)shape_subject).getShapes();
                            if (!shapes_list.isEmpty()) {
                                subject_stack.push(subject); index_stack.push(k);
                                subject = shapes_list.iterator();
                                continue traversal;
                            }
                            continue;
                        }
                        int[] shapes_list = this.getShapeGroupContent(shape_index);
                        if (shapes_list != null && shapes_list.length > 0) {
                            subject_stack.push(subject); index_stack.push(k);
                            subject = shapes_list; k = -1;
                            continue traversal;
                        }
                    }
                }
                if (!subject_stack.isEmpty()) {
                    subject = subject_stack.pop();
                    // The popped iterator had no index pushed, so index_stack stays untouched.
                    if (!(subject instanceof ReplicatedShape) && !(subject instanceof int[])) {
                        continue;
                    }
                    if (!index_stack.isEmpty()) {
                        k = index_stack.pop();
                        continue;
                    }
                }
                break;
            }
        }
    }
}
