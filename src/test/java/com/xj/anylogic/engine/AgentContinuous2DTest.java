/*
 * Exercises 2D continuous agents on a fresh engine per test: setUp starts a model with an empty
 * root, paused at time 0, and each test creates Walker agents that log arrivals and received
 * messages together with the model time. runTo moves time forward by scheduling a pausing event at
 * the wanted time and running fast, so assertions read positions, logs and timings at exact
 * instants. Expected numbers are traced from distance over velocity. startModel and runTo are
 * static so that the 3D and GIS tests reuse them.
 */
package com.xj.anylogic.engine;

import static org.junit.Assert.*;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.ShapePolyLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AgentContinuous2DTest {

	/**
	 * Set anew by setUp before every test; the Walker constructor reads both, so walkers are
	 * created inside the tests and not in field initialisers, which run before setUp.
	 */
	Engine engine;
	ActiveObject root;

	/** A 2D agent that logs its arrivals and messages with the model time. */
	class Walker extends AgentContinuous2D {
		final String name;
		final List<String> log = new ArrayList<String>();
		Walker(String name, double x, double y) {
			super(engine, root, null);
			this.name = name;
			// Places the agent without a move; targetOfAnAgentThatNeverMovedIsItsPosition shows
			// that the target then equals this position.
			jumpTo(x, y);
		}
		@Override
		public void onArrival() {
			log.add("arrival@" + engine.time());
		}
		@Override
		public void onReceive(Object data, AgentContinuous2D sender) {
			log.add(data + (sender == null ? "" : " from " + ((Walker) sender).name) + "@" + engine.time());
		}
	}

	/** Path (0,0)-(10,0)-(10,10)-(20,10) at the origin. */
	static final Path2D PATH = new Path2D() {
		// Offsets are relative to getX/getY, both 0 here, so they are also the absolute vertices.
		final double[] dx = {0, 10, 10, 20}, dy = {0, 0, 10, 10};
		public double getX() { return 0; }
		public double getY() { return 0; }
		public int getNPoints() { return dx.length; }
		public double getPointDx(int i) { return dx[i]; }
		public double getPointDy(int i) { return dy[i]; }
	};

	/** Starts a model with an empty root, paused at time 0. */
	static ActiveObject startModel(Engine engine) {
		ActiveObject root = new ActiveObject(engine, null, null) {
			private static final long serialVersionUID = 1L;
		};
		engine.start(root);
		return root;
	}

	/** Runs the engine to the given time and leaves it paused there. */
	static void runTo(ActiveObject root, double time) {
		final Engine engine = root.getEngine();
		// The timeout is the distance from now, so the event fires at the absolute time given; for
		// example, at time 3, runTo(root, 10) schedules it 7 ahead.
		new DynamicEvent(root, time - engine.time()) {
			private static final long serialVersionUID = 1L;
			@Override
			protected void execute() {
				// The base execute runs first, and the pause after it leaves the engine stopped
				// exactly at the event's time.
				super.execute();
				engine.pause();
			}
		};
		engine.runFast();
	}

	@Before
	public void setUp() {
		engine = new Engine();
		root = startModel(engine);
	}

	@Test
	public void moveToArrivesAfterDistanceOverSpeed() {
		Walker a = new Walker("a", 0, 0);
		a.setVelocity(2);
		a.moveTo(10, 0);
		assertTrue(a.isMoving());
		// 10 units at velocity 2 take 5 time units.
		assertEquals(5, a.timeToArrival(), 1e-9);
		runTo(root, 20);
		// Only one arrival is logged, even though the engine runs on to 20.
		assertEquals(Arrays.asList("arrival@5.0"), a.log);
		assertFalse(a.isMoving());
		assertEquals(10, a.getX(), 0);
	}

	@Test
	public void positionIsInterpolatedWhileMoving() {
		Walker a = new Walker("a", 0, 0);
		a.setVelocity(2);
		a.moveTo(6, 8);
		runTo(root, 3);
		// The leg (6,8) is 10 long; by time 3 at velocity 2 the agent has covered 6, which is 0.6
		// of it, giving (3.6, 4.8) with 4 units, or 2 time units, left.
		assertEquals(3.6, a.getX(), 1e-9);
		assertEquals(4.8, a.getY(), 1e-9);
		assertEquals(3.6, a.getShapeX(0, 0), 1e-9);
		// The rotation points along the leg's direction.
		assertEquals(Math.atan2(8, 6), a.getShapeRotation(0, 0), 1e-9);
		assertEquals(6, a.getTargetX(), 0);
		assertEquals(2, a.timeToArrival(), 1e-9);
	}

	@Test
	public void velocityChangeMidLegKeepsPositionAndTarget() {
		Walker a = new Walker("a", 0, 0);
		a.setVelocity(2);
		a.moveTo(10, 0);
		runTo(root, 3);
		// At time 3 the agent is at 6; the remaining 4 units at velocity 4 take 1, so the arrival
		// moves to time 4.
		a.setVelocity(4);
		assertEquals(6, a.getX(), 1e-9);
		assertEquals(1, a.timeToArrival(), 1e-9);
		runTo(root, 10);
		assertEquals(Arrays.asList("arrival@4.0"), a.log);
		a.moveTo(20, 0);
		// With velocity 0 the agent stays at 10 and logs no second arrival.
		a.setVelocity(0);
		runTo(root, 20);
		assertEquals(10, a.getX(), 0);
		assertEquals(1, a.log.size());
	}

	@Test
	public void moveAlongPathEntersAndLeavesAtNearestSegments() {
		Walker a = new Walker("a", 1, -2);
		// From (1,-2) the route enters the path at (1,0), the nearest point of its first segment,
		// follows the vertices and leaves at (19,10) for the target; index 0 of waypoints is not
		// checked.
		a.moveTo(19, 12, PATH);
		assertArrayEquals(new float[] {1, 0, 10, 0, 10, 10, 19, 10, 19, 12},
				Arrays.copyOfRange(a.movement.waypoints, 1, 11), 0);
		// Legs of 2 + 9 + 10 + 9 + 2 = 32 take 3.2, which matches a velocity of 10 for an agent
		// whose velocity was never set.
		assertEquals(3.2, a.timeToArrival(), 1e-6);
		assertEquals(19, a.getTargetX(), 0);
		runTo(root, 0.5);
		// After 0.5 the agent has covered 5: 2 to reach (1,0) and 3 more along the first segment.
		assertEquals(4, a.getX(), 1e-6);
		assertEquals(0, a.getY(), 1e-6);
		runTo(root, 10);
		assertEquals(1, a.log.size());
		// substring(8) drops the "arrival@" prefix to read the time.
		assertEquals(3.2, Double.parseDouble(a.log.get(0).substring(8)), 1e-6);
		assertEquals(12, a.getY(), 0);
	}

	@Test
	public void aDrawnPolylineIsAPathAndAnArea() {
		// the triangle (5,5)-(15,5)-(15,15)
		ShapePolyLine line = new ShapePolyLine(true, 5, 5, null, null, 3, new double[] {0, 10, 10}, new double[] {0, 0, 10}, true, 1, 0);
		Walker a = new Walker("a", 5, 5);
		a.setVelocity(2);
		// An arrival at 10.0 at velocity 2 is the 20-long route along (5,5)-(15,5)-(15,15), not
		// the shorter straight diagonal.
		a.moveTo(15, 15, line);
		runTo(root, 20);
		assertEquals(Arrays.asList("arrival@10.0"), a.log);
		assertEquals(15, a.getY(), 0);

		assertArrayEquals(new double[] {5, 15, 5, 15}, new double[] {line.getXMin(), line.getXMax(), line.getYMin(), line.getYMax()}, 1e-9);
		// (14,6) lies below the diagonal and so inside the triangle; (6,14) lies above it.
		assertTrue(line.contains(14, 6));
		assertFalse(line.contains(6, 14));
	}

	@Test
	public void pathMoveOntoOwnPositionArrivesAtOnceAndLeavesNoRoute() {
		Walker a = new Walker("a", 5, 0);
		// The target is the agent's own point on the path, so the arrival is logged at time 0
		// without any move.
		a.moveTo(5, 0, PATH);
		assertEquals(Arrays.asList("arrival@0.0"), a.log);
		assertFalse(a.isMoving());
		// The later plain move goes straight to its own target, which shows that no path route was
		// kept.
		a.moveTo(8, 0);
		assertEquals(8, a.getTargetX(), 0);
	}

	@Test
	public void targetOfAnAgentThatNeverMovedIsItsPosition() {
		Walker a = new Walker("a", 3, 4);
		assertEquals(3, a.getTargetX(), 0);
		assertEquals(4, a.getTargetY(), 0);
	}

	@Test
	public void messagesAreDeliveredInOrder() {
		Walker a = new Walker("a", 0, 0), b = new Walker("b", 1, 1);
		// send defers delivery: m1 and m2 reach b only once the engine runs, still at time 0, and
		// after the immediate deliver and receive.
		a.send("m1", b);
		a.send("m2", b);
		a.deliver("now", b);
		// receive logs the data with no sender.
		b.receive("anonymous");
		assertEquals(Arrays.asList("now from a@0.0", "anonymous@0.0"), b.log);
		runTo(root, 1);
		assertEquals(Arrays.asList("now from a@0.0", "anonymous@0.0", "m1 from a@0.0", "m2 from a@0.0"), b.log);
		try {
			// The cast selects the overload that takes an agent.
			a.send("x", (AgentContinuous2D) null);
			fail();
		} catch(RuntimeException e) {
			assertEquals(Messages.NULL_RECIPIENT, e.getMessage());
		}
	}

	@Test
	public void anAgentReceivesFromTheGivenSender() {
		Walker a = new Walker("a", 0, 0), b = new Walker("b", 1, 1);
		// b logs the data as coming from a, while a itself logs nothing.
		b.receiveFrom("hello", a);
		assertEquals(Arrays.asList("hello from a@0.0"), b.log);
		assertTrue(a.log.isEmpty());
	}

	@Test
	public void networkAndDeliveryModes() {
		EnvironmentContinuous2D env = new EnvironmentContinuous2D(root);
		Walker a = new Walker("a", 0, 0), b = new Walker("b", 1, 0), c = new Walker("c", 2, 0);
		for(Walker w : Arrays.asList(a, b, c)) {
			w.setEnvironment(env);
		}
		a.connectTo(b);
		assertTrue(b.isConnectedTo(a));
		assertSame(b, a.getConnectedAgent(0));
		// ALL reaches every agent of the environment, the sender included; the connected modes
		// reach only b, a's single connection.
		a.deliver("all", Agent.ALL);
		a.deliver("connected", Agent.ALL_CONNECTED);
		a.deliver("randomConnected", Agent.RANDOM_CONNECTED);
		a.deliver("random", Agent.RANDOM);
		assertEquals(Arrays.asList("all from a@0.0"), a.log.subList(0, 1));
		assertEquals(Arrays.asList("all from a@0.0", "connected from a@0.0", "randomConnected from a@0.0"), b.log.subList(0, 3));
		assertEquals("all from a@0.0", c.log.get(0));
		// random went to exactly one agent of the environment, the sender included
		assertEquals(1 + 3 + 1 + 1, a.log.size() + b.log.size() + c.log.size());
		try {
			a.connectTo(a);
			fail();
		} catch(RuntimeException e) {
			assertEquals(Messages.CONNECT_TO_SELF, e.getMessage());
		}
		// Disconnecting from either side removes the link for both, so a has no connections left.
		assertTrue(b.disconnectFrom(a));
		assertEquals(0, a.getConnectionsNumber());
		// With no connections left these sends reach nobody, so the total stays 6 after running.
		a.send("late", Agent.ALL_CONNECTED);
		a.send("late", Agent.RANDOM_CONNECTED);
		runTo(root, 1);
		assertEquals(6, a.log.size() + b.log.size() + c.log.size());
		// a destroyed agent leaves its environment
		c.onDestroy();
		assertEquals(Arrays.asList(a, b), new ArrayList<Agent>(env.getAgentCollection()));
	}

	@Test
	public void unknownDeliveryModeIsAnError() {
		Walker a = new Walker("a", 0, 0);
		try {
			// deliver refuses ALL_NEIGHBORS at once, whereas send with RANDOM_NEIGHBOR does not
			// throw at the call; the failure comes when the queued delivery runs, and it leaves
			// the engine in the error state.
			a.deliver("x", Agent.ALL_NEIGHBORS);
			fail();
		} catch(RuntimeException e) {
			assertEquals(String.format(Messages.UNKNOWN_DELIVERY_MODE, Agent.ALL_NEIGHBORS), e.getMessage());
		}
		a.send("y", Agent.RANDOM_NEIGHBOR);
		runTo(root, 1);
		assertEquals(Experiment.ERROR, engine.getState());
	}

	@Test
	public void agentInfoDescribesTheAgent() {
		Walker a = new Walker("a", 1, 2), b = new Walker("b", 0, 0);
		a.setEnvironment(new EnvironmentContinuous2D(root));
		a.connectTo(b);
		// The text for an agent that is not moving: the environment comes first, then x, a
		// no-target note, and the connection count last.
		String idle = a.agentInfo();
		assertTrue(idle.startsWith(Messages.INFO_ENVIRONMENT_LABEL + Messages.INFO_ENVIRONMENT_SET));
		assertTrue(idle.contains(Messages.INFO_X_LABEL + Utilities.format(1)));
		assertTrue(idle.contains(Messages.INFO_NO_TARGET));
		assertTrue(idle.endsWith(Messages.INFO_CONNECTIONS_LABEL + 1));
		a.moveTo(7, 9);
		assertTrue(a.agentInfo().contains(String.format(Messages.INFO_TARGET_FORMAT, Utilities.format(7), Utilities.format(9))));
		// b has no environment, so its text shows "null" right after the label.
		assertTrue(b.agentInfo().startsWith(Messages.INFO_ENVIRONMENT_LABEL + "null"));
	}

	@Test
	public void wrongEnvironmentIsRefused() {
		Walker a = new Walker("a", 0, 0);
		try {
			// A 3D environment is refused, and the agent is left without any environment.
			a.setEnvironment(new EnvironmentContinuous3D(root));
			fail();
		} catch(RuntimeException e) {
			assertEquals(Messages.NOT_CONTINUOUS_2D_ENVIRONMENT, e.getMessage());
		}
		assertNull(a.getEnvironment());
	}

	@Test
	public void anAgentLeavesItsEnvironmentForAnotherOrNone() {
		EnvironmentContinuous2D first = new EnvironmentContinuous2D(root), second = new EnvironmentContinuous2D(root);
		Walker a = new Walker("a", 0, 0), b = new Walker("b", 1, 0);
		a.setEnvironment(first);
		b.setEnvironment(first);
		// Setting a new environment removes the agent from the old one; null leaves it in none.
		a.setEnvironment(second);
		assertEquals(Arrays.asList(b), new ArrayList<Agent>(first.getAgentCollection()));
		assertEquals(Arrays.asList(a), new ArrayList<Agent>(second.getAgentCollection()));
		a.setEnvironment(null);
		assertNull(a.getEnvironment());
		assertTrue(second.getAgentCollection().isEmpty());
	}
}
