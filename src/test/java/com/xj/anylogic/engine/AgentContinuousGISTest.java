/*
 * Tests GIS agents in a whole-world environment of 720 x 360 screen units, so each degree is 2
 * units on both axes. Ships join that environment before jumping to a longitude and latitude, and
 * they record the model time of each arrival. Times are derived from geodesic distance, a fraction
 * of the earth radius R, over velocity, converted with second() to model time units. runTo stops
 * the engine at exact fractions of these times to check positions along great circles and across
 * the date line.
 */
package com.xj.anylogic.engine;

import static com.xj.anylogic.engine.AgentContinuous2DTest.runTo;
import static com.xj.anylogic.engine.AgentContinuous2DTest.startModel;
import static org.junit.Assert.*;

import com.xj.anylogic.engine.internal.support.Messages;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AgentContinuousGISTest {

	/**
	 * The radius used by the projection, so that expected distances match the ones the code
	 * computes.
	 */
	static final double R = EnvironmentContinuousGIS.Projection.EARTH_RADIUS;

	Engine engine;
	ActiveObject root;
	EnvironmentContinuousGIS world;

	class Ship extends AgentContinuousGIS {
		final List<Double> arrivals = new ArrayList<Double>();
		Ship(double lon, double lat) {
			super(engine, root, null);
			setEnvironment(world);
			jumpTo(lon, lat);
		}
		@Override
		public void onArrival() {
			arrivals.add(engine.time());
		}
	}

	@Before
	public void setUp() {
		engine = new Engine();
		root = startModel(engine);
		// the whole world on a 720 x 360 screen area
		world = new EnvironmentContinuousGIS(root, -180, -90, 180, 90, 720, 360);
	}

	@Test
	public void moveToFollowsTheGreatCircleAndArrivesAfterGeodesicDistanceOverSpeed() {
		Ship s = new Ship(0, 0);
		s.setVelocity(1000);
		s.moveTo(90, 45);
		// a quarter of the earth's circumference
		double time = R * Math.PI / 2 / 1000 * s.second();
		assertEquals(time, s.timeToArrival(), time * 1e-6);
		runTo(root, time / 2);
		// half way: the normalised sum of both ends' unit vectors (1,0,0) and (0,r,r), r = sqrt(1/2);
		// a straight line in longitude and latitude would pass (45, 22.5)
		assertEquals(Math.toDegrees(Math.atan(Math.sqrt(0.5))), s.getX(), 1e-2);
		// The half-way point lies at latitude 30, not 22.5, because the route is a great circle.
		assertEquals(30, s.getY(), 1e-2);
		runTo(root, time * 2);
		assertEquals(1, s.arrivals.size());
		assertEquals(time, s.arrivals.get(0), time * 1e-6);
		assertEquals(90, s.getX(), 1e-4);
		assertEquals(45, s.getY(), 1e-4);
	}

	@Test
	public void headingDistanceAndScreenPosition() {
		Ship a = new Ship(10, 0), b = new Ship(10, 1);
		// One degree of latitude is R·π/180 long.
		assertEquals(R * Math.PI / 180, a.distanceTo(b), 1e-6);
		assertEquals(R * Math.PI / 180, a.distanceTo(10, 1), 1e-6);
		a.moveTo(20, 0);
		// Heading east is π/2 as a GIS heading but 0 as a screen rotation; heading north is 0 and
		// -π/2, because screen y grows downwards.
		assertEquals(Math.PI / 2, a.getGISHeading(), 1e-9);
		assertEquals(0, a.getRotation(), 1e-9);
		b.moveTo(10, 5);
		assertEquals(0, b.getGISHeading(), 1e-9);
		assertEquals(-Math.PI / 2, b.getRotation(), 1e-9);
		// lon 10 lies 190 degrees from the left edge, lat 1 is 89 degrees below the top: 2 pixels a degree
		assertEquals(380, b.getShapeX(0, 0), 1e-6);
		assertEquals(178, b.getShapeY(0, 0), 1e-6);
		assertTrue(b.isShapeVisible(0));
		EnvironmentContinuousGIS europe = new EnvironmentContinuousGIS(root, -10, 35, 40, 70, 500, 350);
		Ship c = new Ship(50, 50);
		c.setEnvironment(europe);
		// The Europe box spans 10 screen units a degree; longitude 50 lies outside it, so the ship
		// is hidden.
		assertFalse(c.isShapeVisible(0));
		c.jumpTo(0, 40);
		assertTrue(c.isShapeVisible(0));
		// Longitude 0 is 10 degrees from the left edge and latitude 40 is 30 degrees below the
		// top, giving 100 and 300.
		assertEquals(100, c.getShapeX(0, 0), 1e-6);
		assertEquals(300, c.getShapeY(0, 0), 1e-6);
	}

	@Test
	public void crossingTheDateLineTakesTheShortWay() {
		Ship s = new Ship(179, 0);
		s.setVelocity(1000);
		s.moveTo(-179, 0);
		// The short way is 2 degrees across the date line, not 358 degrees the other way.
		double time = R * Math.toRadians(2) / 1000 * s.second();
		runTo(root, time / 4);
		// A quarter of the way is 0.5 degrees east; three quarters crosses 180 and wraps to
		// -179.5.
		assertEquals(179.5, s.getX(), 1e-3);
		runTo(root, time * 3 / 4);
		assertEquals(-179.5, s.getX(), 1e-3);
		assertEquals(-179, s.getTargetX(), 1e-4);
		// after arrival the longitude stays in range too
		runTo(root, time * 2);
		assertEquals(-179, s.getX(), 1e-4);
	}

	@Test
	public void velocityChangeOnTheFirstLegKeepsTheDirection() {
		Ship s = new Ship(5, 0);
		s.setVelocity(1000);
		s.moveTo(3, 0);
		// leg is the time for one degree at the first velocity; the whole move is 2 degrees.
		double leg = R * Math.toRadians(1) / 1000 * s.second();
		runTo(root, leg / 2);
		assertEquals(4.5, s.getX(), 1e-4);
		s.setVelocity(2000);
		// At half a leg the ship has done 0.5 degrees; the remaining 1.5 degrees at double speed
		// take 0.75 leg.
		assertEquals(0.75 * leg, s.timeToArrival(), leg * 1e-4);
		runTo(root, leg * 5 / 8);
		// Another eighth of a leg at double speed covers 0.25 degrees, still westwards.
		assertEquals(4.25, s.getX(), 1e-4);
		runTo(root, leg * 2);
		// The arrival comes at 0.5 + 0.75 = 1.25 legs.
		assertEquals(1.25 * leg, s.arrivals.get(0), leg * 1e-4);
	}

	@Test
	public void wrongEnvironmentsAndAgentsAreRefused() {
		AgentContinuousGIS lost = new AgentContinuousGIS(engine, root, null);
		try {
			// A GIS agent without an environment refuses even getX.
			lost.getX();
			fail();
		} catch(RuntimeException e) {
			assertEquals(Messages.ERROR_NOT_GIS_ENVIRONMENT, e.getMessage());
		}
		try {
			lost.setEnvironment(new EnvironmentContinuous2D(root));
			fail();
		} catch(RuntimeException e) {
			assertEquals(Messages.ERROR_NOT_GIS_ENVIRONMENT, e.getMessage());
		}
		Ship s = new Ship(0, 0);
		try {
			// A 3D agent is not a GIS agent, so the distance is refused.
			s.distanceTo(new AgentContinuous3D(engine, root, null));
			fail();
		} catch(RuntimeException e) {
			assertEquals(Messages.ERROR_NOT_GIS_AGENT, e.getMessage());
		}
	}

	@Test
	public void agentInfoUsesGeographicTexts() {
		Ship s = new Ship(10, 20);
		s.moveTo(11, 20);
		String info = s.agentInfo();
		// GIS agents format their position and target as longitude and latitude, and the heading
		// in its own format.
		assertTrue(info.contains(Messages.INFO_X_LABEL + Utilities.formatLongitude(10)));
		assertTrue(info.contains(Messages.LABEL_HEADING + Utilities.formatGeoHeading(s.getGISHeading())));
		assertTrue(info.contains(String.format(Messages.TARGET_LON_LAT_FORMAT, Utilities.formatLongitude(11), Utilities.formatLatitude(20))));
	}
}
