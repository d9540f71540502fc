/*
 * Checks 3D continuous agents on a fresh engine per test, reusing startModel and runTo from the 2D
 * tests to reach exact model times. Drone agents record the time of each arrival, and expected
 * positions, rotations and times are derived from straight-line or path distances over velocity.
 * Distance and nearest-agent queries are also checked across 2D, 3D and GIS agents.
 */
package com.xj.anylogic.engine;

import static com.xj.anylogic.engine.AgentContinuous2DTest.runTo;
import static com.xj.anylogic.engine.AgentContinuous2DTest.startModel;
import static org.junit.Assert.*;

import com.xj.anylogic.engine.internal.support.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AgentContinuous3DTest {

	Engine engine;
	ActiveObject root;

	/**
	 * Records the model time of each arrival; it needs engine and root from setUp.
	 */
	class Drone extends AgentContinuous3D {
		final List<Double> arrivals = new ArrayList<Double>();
		Drone(double x, double y, double z) {
			super(engine, root, null);
			jumpTo(x, y, z);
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
	}

	@Test
	public void moveToArrivesInAStraightLine() {
		Drone d = new Drone(0, 0, 0);
		d.setVelocity(13);
		// The leg (3,4,12) is 13 long, so velocity 13 makes it take 1; its horizontal part is 5
		// long.
		d.moveTo(3, 4, 12);
		assertEquals(Math.atan2(4, 3), d.getRotation(), 1e-12);
		// Climbing gives a negative vertical rotation, the angle of a rise of 12 over 5.
		assertEquals(-Math.atan2(12, 5), d.getVerticalRotation(), 1e-12);
		runTo(root, 0.5);
		// At 0.5 the drone is half way, at (1.5, 2, 6), with 0.5 left.
		assertEquals(1.5, d.getX(), 1e-9);
		assertEquals(2, d.getY(), 1e-9);
		assertEquals(6, d.getZ(), 1e-9);
		assertEquals(0.5, d.timeToArrival(), 1e-9);
		assertEquals(12, d.getTargetZ(), 0);
		runTo(root, 2);
		assertEquals(Arrays.asList(1.0), d.arrivals);
		assertEquals(12, d.getZ(), 0);
	}

	@Test
	public void moveAlongPath3DFollowsVertices() {
		Path3D path = new Path3D() {
			final double[] dx = {0, 10, 10}, dz = {0, 0, 10};
			public double getX() { return 0; }
			public double getY() { return 0; }
			public double getZ() { return 0; }
			public int getNPoints() { return 3; }
			public double getPointDx(int i) { return dx[i]; }
			public double getPointDy(int i) { return 0; }
			public double getPointDz(int i) { return dz[i]; }
		};
		Drone d = new Drone(0, 0, 0);
		d.setVelocity(5);
		// The route is (0,0,0)-(10,0,0)-(10,0,10) and then 5 to the target: 25 units at velocity 5
		// take 5.
		d.moveTo(10, 5, 10, path);
		assertEquals(5, d.timeToArrival(), 1e-6);
		runTo(root, 3);
		// By time 3 the drone has covered 15, which is 10 along x and 5 up, so it is climbing
		// straight up with a vertical rotation of -π/2.
		assertEquals(10, d.getX(), 1e-6);
		assertEquals(5, d.getZ(), 1e-6);
		assertEquals(-Math.PI / 2, d.getVerticalRotation(), 1e-9);
		assertEquals(5, d.getTargetY(), 0);
		runTo(root, 10);
		assertEquals(1, d.arrivals.size());
		assertEquals(5, d.arrivals.get(0), 1e-6);
		// a path move onto the own position on the path arrives at once and leaves no route behind
		d.jumpTo(10, 0, 5);
		// (10,0,5) lies on the path, so the move arrives at once and adds a second arrival.
		d.moveTo(10, 0, 5, path);
		assertEquals(2, d.arrivals.size());
		d.moveTo(20, 20, 0);
		assertEquals(20, d.getTargetX(), 0);
	}

	@Test
	public void stopAndJumpTo() {
		Drone d = new Drone(0, 0, 0);
		assertEquals(0, d.getTargetZ(), 0);
		d.moveTo(0, 0, 100);
		// The default velocity of 10 brings the drone to z = 20 by time 2, and stop makes that
		// point the target.
		runTo(root, 2);
		d.stop();
		assertFalse(d.isMoving());
		assertEquals(20, d.getZ(), 1e-9);
		assertEquals(20, d.getTargetZ(), 1e-9);
		// Jumping after a stop starts no move, so no arrival is logged up to time 20.
		d.jumpTo(1, 2, 3);
		runTo(root, 20);
		assertTrue(d.arrivals.isEmpty());
		assertEquals(3, d.distanceTo(1, 2, 6), 1e-12);
	}

	@Test
	public void velocityChangeMidLeg() {
		Drone d = new Drone(0, 0, 0);
		d.setVelocity(13);
		d.moveTo(3, 4, 12);
		runTo(root, 0.5);
		// Half of the 13-long leg is left; at velocity 26 it takes 0.25, so the arrival is at
		// 0.75.
		d.setVelocity(26);
		assertEquals(0.25, d.timeToArrival(), 1e-9);
		assertEquals(6, d.getZ(), 1e-9);
		runTo(root, 2);
		assertEquals(Arrays.asList(0.75), d.arrivals);
	}

	@Test
	public void velocityAndRotationBeforeTheFirstMove() {
		Drone d = new Drone(0, 0, 0);
		// The second argument sets the vertical rotation directly.
		d.setRotation(1.0, 0.5);
		assertEquals(0.5, d.getVerticalRotation(), 0);
		Drone e = new Drone(0, 0, 0);
		e.setVelocity(2);
		// A velocity set before the first move is used: 4 units at 2 take 2.
		e.moveTo(0, 0, 4);
		assertEquals(2, e.timeToArrival(), 1e-9);
	}

	@Test
	public void distancesAndNearestAgent() {
		Drone a = new Drone(0, 0, 0), b = new Drone(0, 0, 6), c = new Drone(3, 4, 0);
		AgentContinuous2D flat = new AgentContinuous2D(engine, root, null);
		flat.jumpTo(0, 3);
		// (3,4,0) is 5 from the origin; b at height 6 and flat at (0,3) are sqrt(9 + 36) apart in
		// both directions, which is the distance with flat taken at z = 0.
		assertEquals(5, a.distanceTo(c), 1e-12);
		assertEquals(Math.sqrt(9 + 36), b.distanceTo(flat), 1e-12);
		assertEquals(Math.sqrt(9 + 36), flat.distanceTo(b), 1e-12);
		// The asking agent is skipped: c at 5 beats b at 6, flat at 3 beats both, and a list
		// holding only the agent itself gives null.
		assertSame(c, a.getNearestAgent(Arrays.asList(a, b, c)));
		assertSame(flat, a.getNearestAgent(Arrays.asList(a, b, c, flat)));
		assertNull(a.getNearestAgent(Collections.<AgentContinuous>singletonList(a)));
		a.moveToNearestAgent(Arrays.asList(b, c));
		// The move targets c, the nearer of b and c.
		assertEquals(3, a.getTargetX(), 0);
		assertTrue(a.isMoving());
	}

	@Test
	public void wrongEnvironmentAndGisAgentsAreRefused() {
		Drone d = new Drone(0, 0, 0);
		try {
			d.setEnvironment(new EnvironmentContinuous2D(root));
			fail();
		} catch(RuntimeException e) {
			assertEquals(Messages.ERROR_NOT_3D_ENVIRONMENT, e.getMessage());
		}
		d.setEnvironment(new EnvironmentContinuous3D(root));
		AgentContinuousGIS g = new AgentContinuousGIS(engine, root, null);
		try {
			// A 3D agent refuses to measure the distance to a GIS agent.
			d.distanceTo(g);
			fail();
		} catch(RuntimeException e) {
			assertEquals(Messages.ERROR_GIS_AGENT_DISTANCE, e.getMessage());
		}
	}

	@Test
	public void agentInfoShowsTargetWhileMoving() {
		Drone d = new Drone(0, 0, 0);
		assertTrue(d.agentInfo().contains(Messages.LABEL_Z + Utilities.format(0)));
		d.moveTo(1, 2, 3);
		assertTrue(d.agentInfo().contains(String.format(Messages.TARGET_XYZ_FORMAT, Utilities.format(1), Utilities.format(2), Utilities.format(3))));
	}
}
