package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * Geographic space of {@link AgentContinuousGIS} agents: x is the longitude and y the latitude in
 * degrees, distances are geodesic (metres on a spherical earth), and a longitude/latitude window is
 * drawn onto a screen rectangle.
 */
public class EnvironmentContinuousGIS extends EnvironmentContinuous<AgentContinuousGIS> {

	private static final long serialVersionUID = 3870932518746023350L;

	/**
	 * Geodesy and the map projection used by the agents.
	 */
	final Projection projection;

	/**
	 * @param owner the object the environment belongs to
	 * @param west longitude of the left edge of the map
	 * @param south latitude of the bottom edge
	 * @param east longitude of the right edge (east of west, possibly across 180)
	 * @param north latitude of the top edge
	 * @param width width of the map on the screen, drawn from x = 0
	 * @param height height of the map on the screen, drawn from y = 0
	 */
	public EnvironmentContinuousGIS(ActiveObject owner, double west, double south, double east, double north, double width, double height) {
		super(owner);
		projection = new Projection(west, south, east, north, width, height);
	}

	/**
	 * Spherical earth and an equirectangular window: screen x grows with the longitude, screen y
	 * with decreasing latitude.
	 */
	static final class Projection implements Serializable {

		private static final long serialVersionUID = -2262460718223567451L;

		/** mean earth radius, metres */
		static final double EARTH_RADIUS = 6371000;
		/** longest leg of a trajectory, as an angle at the earth's centre */
		private static final double MAX_LEG = Math.toRadians(1);

		private final double centerLon, halfSpan, south, north, scaleX, scaleY;

		Projection(double west, double south, double east, double north, double width, double height) {
			double span = east - west;
			if(span <= 0) {
				span += 360;
			}
			this.halfSpan = span / 2;
			this.centerLon = west + halfSpan;
			this.south = south;
			this.north = north;
			this.scaleX = width / span;
			this.scaleY = height / (north - south);
		}

		/** longitude east of the window centre, in [-180, 180] */
		private double offset(double lon) {
			return AbstractShapeGISMap.normalizeLongitude(lon - centerLon);
		}

		/**
		 * @return the great-circle distance in metres; longitudes may lie outside +-180
		 */
		double getDistance(double lon1, double lat1, double lon2, double lat2) {
			return centralAngle(lon1, lat1, lon2, lat2) * EARTH_RADIUS;
		}

		private static double centralAngle(double lon1, double lat1, double lon2, double lat2) {
			double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
			double sinDLat = Math.sin((p2 - p1) / 2), sinDLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
			double h = sinDLat * sinDLat + Math.cos(p1) * Math.cos(p2) * sinDLon * sinDLon;
			return 2 * Math.asin(Math.sqrt(Math.min(1, h)));
		}

		/**
		 * Points along the great circle, both ends included, as lon,lat pairs with legs of equal
		 * length no longer than one degree of arc. Longitudes run on without a jump at +-180, so the
		 * last one may differ from lon2 by whole turns.
		 */
		float[] createTrajectory(double lon1, double lat1, double lon2, double lat2) {
			double d = centralAngle(lon1, lat1, lon2, lat2);
			int n = Math.max(1, (int) Math.ceil(d / MAX_LEG));
			float[] wp = new float[2 * (n + 1)];
			double[] a = unitVector(lon1, lat1), b = unitVector(lon2, lat2);
			double prev = lon1;
			wp[0] = (float) lon1;
			wp[1] = (float) lat1;
			for(int i = 1; i <= n; i++) {
				double lon, lat;
				if(i == n) {
					lon = lon2;
					lat = lat2;
				}
				else {
					// spherical interpolation: equal fractions of the angle give equal legs
					double f = (double) i / n, wa = Math.sin((1 - f) * d) / Math.sin(d), wb = Math.sin(f * d) / Math.sin(d);
					double x = wa * a[0] + wb * b[0], y = wa * a[1] + wb * b[1], z = wa * a[2] + wb * b[2];
					lon = Math.toDegrees(Math.atan2(y, x));
					lat = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, z))));
				}
				lon = prev + AbstractShapeGISMap.normalizeLongitude(lon - prev);
				wp[2 * i] = (float) lon;
				wp[2 * i + 1] = (float) lat;
				prev = lon;
			}
			return wp;
		}

		private static double[] unitVector(double lon, double lat) {
			double l = Math.toRadians(lon), p = Math.toRadians(lat);
			return new double[] { Math.cos(p) * Math.cos(l), Math.cos(p) * Math.sin(l), Math.sin(p) };
		}

		/**
		 * @param angle direction on the map, atan2(dLat, dLon) in radians
		 * @return the same direction on the screen (y down), in radians
		 */
		double convertRotationAngleForward(double lon, double lat, double angle) {
			return Math.atan2(-Math.sin(angle) * scaleY, Math.cos(angle) * scaleX);
		}

		double convertXForward(double lon, double lat) {
			return (offset(lon) + halfSpan) * scaleX;
		}

		double convertYForward(double lon, double lat) {
			return (north - lat) * scaleY;
		}

		/**
		 * @return whether the point lies in the map window
		 */
		boolean projectionContains(double lon, double lat) {
			return Math.abs(offset(lon)) <= halfSpan && lat >= south && lat <= north;
		}
	}
}
