package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.GeometryUtils;
import com.xj.anylogic.engine.graph.algorithms.GraphNodeInfos;
import com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo;

import java.util.Iterator;
import java.util.Map;

/**
 * Набор утилит для работы с графами, содержащим информацию для триангуляции.
 *
 */
public final class TriangulationUtils {
	/**
	 * Throws even when called through reflection; the class has only static members.
	 */
	private TriangulationUtils() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Метод добавления <code>Vertex</code> информации триангуляции.
	 * @param vertex Вершина.
	 * @param factory Фабрика информации триангуляции.
	 * @param params Данные для создания информации триангуляции на вершине.
	 * @return Информация триангуляции на вершине.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IVertexTriangulationInfo>T addTriangulationInfo(Vertex vertex, ITriangulationInfoFactory factory, 
			Map<String, Object> params) {
		if (vertex == null) throw new IllegalArgumentException("Argument 'vertex' is null");
		if (factory == null) throw new IllegalArgumentException("Argument 'factory' is null");

		// getTriangulationInfo reads it back under the same info name.
		IVertexTriangulationInfo triangulationInfo = factory.createVertexInfo(vertex, params);
		vertex.addInfo(GraphNodeInfos.Triangulation.getName(), triangulationInfo);
		// Unchecked cast. If T differs from the type the factory creates, a ClassCastException
		// occurs at the caller's assignment.
		return (T)triangulationInfo;
	}

	/**
	 * Метод получения <code>Vertex</code> информации триангуляции.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IVertexTriangulationInfo>T getTriangulationInfo(Vertex vertex) {
		if (vertex == null) throw new IllegalArgumentException("Argument 'vertex' is null");
		if (!vertex.isSupportedInfo(GraphNodeInfos.Triangulation.getName())) throw new IllegalArgumentException("Argument 'vertex' not supported triangulation info");
		return (T)vertex.getInfo(GraphNodeInfos.Triangulation.getName());
	}

	/**
	 * Метод добавления <code>Edge</code> информации триангуляции.
	 * @param edge Ребро.
	 * @param factory Фабрика информации триангуляции.
	 * @param params Данные для создания информации триангуляции на ребре.
	 * @return Информация триангуляции на ребре.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IEdgeTriangulationInfo>T addTriangulationInfo(Edge edge, ITriangulationInfoFactory factory, 
			Map<String, Object> params) {
		if (edge == null) throw new IllegalArgumentException("Argument 'edge' is null");
		if (factory == null) throw new IllegalArgumentException("Argument 'factory' is null");

		IEdgeTriangulationInfo triangulationInfo = factory.createEdgeInfo(edge, params);
		edge.addInfo(GraphNodeInfos.Triangulation.getName(), triangulationInfo);
		return (T)triangulationInfo;
	}

	/**
	 * Метод получения <code>Edge</code> информации триангуляции.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IEdgeTriangulationInfo>T getTriangulationInfo(Edge edge) {
		if (edge == null) throw new IllegalArgumentException("Argument 'edge' is null");
		if (!edge.isSupportedInfo(GraphNodeInfos.Triangulation.getName())) throw new IllegalArgumentException("Argument 'edge' not supported triangulation info");
		return (T)edge.getInfo(GraphNodeInfos.Triangulation.getName());
	}

	    /**
     * Returns true if the point (xp, yp) is inside the circumcircle made up
     * of the points (x1, y1), (x2, y2), (x3, y3)
     * NOTE: A point on the edge is inside the circumcircle
     *
     * @param epsilon tolerance for coordinate and distance comparisons
     * @return true if the point lies inside or on the circumcircle
     */
        public static boolean inCircumcircle(double xp, double yp, double x1, double y1, double x2, double y2, double x3, double y3, double epsilon) {
            double xc, yc;
            double m1, m2, mx1, mx2, my1, my2;
            double dx, dy, rsqr, drsqr;

            /* Check for coincident points */
            if (Math.abs(y1 - y2) < epsilon && Math.abs(y2 - y3) < epsilon) {
                return false;
            }

            // Side 1-2 is horizontal, so its perpendicular bisector is vertical at the midpoint x.
            // The centre lies on it and on the bisector of side 2-3 with slope m2. For (0,0),
            // (2,0), (0,2): m2 = 1 and the midpoint is (1,1), so the centre is (1,1) and rsqr = 2.
            if (Math.abs(y2 - y1) < epsilon) {
                m2 = -((x3) - (x2)) / ((y3) - (y2));
                mx2 = ((x2) + (x3)) * 0.5;
                my2 = ((y2) + (y3)) * 0.5;
                    /* Calc circle Center */
                xc = ((x2) + (x1)) * 0.5;
                yc = m2 * (xc - mx2) + my2;
            } else if (Math.abs(y3 - y2) < epsilon) {
                // Mirror case: side 2-3 is horizontal, so xc is its midpoint x and yc comes from
                // the bisector of side 1-2.
                m1 = -((x2) - (x1)) / ((y2) - (y1));
                mx1 = ((x1) + (x2)) * 0.5;
                my1 = ((y1) + (y2)) * 0.5;
                    /* Calc circle Center */
                xc = ((x3) + (x2)) * 0.5;
                yc = m1 * (xc - mx1) + my1;
            } else {
                // m1 and m2 are the slopes of the perpendicular bisectors of sides 1-2 and 2-3,
                // each the negative reciprocal of its side's slope. xc solves m1(x - mx1) + my1 =
                // m2(x - mx2) + my2.
                m1 = -((x2) - (x1)) / ((y2) - (y1));
                m2 = -((x3) - (x2)) / ((y3) - (y2));
                mx1 = ((x1) + (x2)) * 0.5;
                mx2 = ((x2) + (x3)) * 0.5;
                my1 = ((y1) + (y2)) * 0.5;
                my2 = ((y2) + (y3)) * 0.5;
                    /* Calc circle Center */
                xc = (m1 * mx1 - m2 * mx2 + (my2 - my1)) / (m1 - m2);
                yc = m1 * (xc - mx1) + my1;
            }

                /* Calc Radius Vector Length */
            dx = (x2) - xc;
            dy = (y2) - yc;
        rsqr = (dx * dx + dy * dy);

            /* Calc This Dist Center */
            dx = (xp) - xc;
            dy = (yp) - yc;
        drsqr = (dx * dx + dy * dy);

        // Squared distances are compared, so epsilon bounds the difference of squares, not of
        // distances. With the circle above, point (1,1) gives 0 and is inside, while (3,3) gives 8
        // and is outside.
        return ((drsqr <= rsqr) || (Math.abs(drsqr - rsqr)) < epsilon);
    }
	
    /**
     * Метод определения центра данного треугольника.
     * @param triangle Треугольник.
     * @return Точка-центр треугольника.
     */
    public static GeometryUtils.Point getCentroidPoint(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        // Only the first three vertices are used. With fewer than three, the iterator throws
        // NoSuchElementException.
        Iterator<Vertex> iterator = triangle.getVertices().iterator();
        Vertex source = iterator.next();
        Vertex target = iterator.next();
        Vertex apex = iterator.next();

        IVertexGeometryInfo sourceInfo = GeometryUtils.getGeometryInfo(source);
        double sourceX = sourceInfo.getX();
        double sourceY = sourceInfo.getY();

        IVertexGeometryInfo targetInfo = GeometryUtils.getGeometryInfo(target);
        double targetX = targetInfo.getX();
        double targetY = targetInfo.getY();

        IVertexGeometryInfo apexInfo = GeometryUtils.getGeometryInfo(apex);
        double apexX = apexInfo.getX();
        double apexY = apexInfo.getY();

        // The centroid is where two medians meet: target to the midpoint of apex-source, and apex
        // to the midpoint of source-target. For source (0,0), target (3,0) and apex (0,3), they
        // meet at (1,1), the mean of the vertices. A null result makes callers skip the triangle.
        GeometryUtils.Point res = GeometryUtils.intersectionSegments(
            new GeometryUtils.Point(), 
                targetX, targetY, (apexX + sourceX) * 0.5, (apexY + sourceY) * 0.5,
                apexX, apexY, (sourceX + targetX) * 0.5, (sourceY + targetY) * 0.5
                , false);
        return res;
    }
}
