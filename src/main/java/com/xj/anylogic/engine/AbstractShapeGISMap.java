package com.xj.anylogic.engine;

/**
 * Base of geographic maps; holds the longitude rules shared by GIS agents.
 */
public abstract class AbstractShapeGISMap {

	/**
	 * @return the longitude itself if it lies in [-180, 180], otherwise shifted by whole turns
	 *         into [-180, 180)
	 */
	public static double normalizeLongitude(double longitude) {
		if(longitude >= -180 && longitude <= 180) {
			return longitude;
		}
		double lon = (longitude + 180) % 360;
		if(lon < 0) {
			lon += 360;
		}
		return lon - 180;
	}
}
