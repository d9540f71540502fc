package example;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.AgentContinuous2D;
import com.xj.anylogic.engine.Engine;

/**
 * A walker of the {@link Flock}: it walks to random points and greets a random walker on arrival.
 */
public class Walker extends AgentContinuous2D {

	private static final long serialVersionUID = 1L;

	/** Distance covered by finished legs. */
	double travelled;

	/** Messages received. */
	public int greetings;

	private double startX, startY;

	public Walker(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		super(engine, owner, collection);
	}

	@Override
	public void onStartup() {
		walk();
	}

	private void walk() {
		Flock flock = (Flock) getOwner();
		startX = getX();
		startY = getY();
		moveTo(flock.randomCoordinate(), flock.randomCoordinate());
	}

	@Override
	public void onArrival() {
		travelled += distanceTo(startX, startY);
		send("hello", RANDOM);
		walk();
	}

	@Override
	public void onReceive(Object data, AgentContinuous2D sender) {
		greetings++;
	}
}
