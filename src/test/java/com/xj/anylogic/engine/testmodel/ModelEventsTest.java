/*
 * Runs a model whose startup arms a timer for time 5 and schedules a one-shot dynamic event at
 * time 3, and checks that both actions run in time order before the stop time.
 */
package com.xj.anylogic.engine.testmodel;

import static org.junit.Assert.assertEquals;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Timers and dynamic events written in a model's own package.
 */
public class ModelEventsTest {

	@Test
	public void aModelGivesItsTimersAndDynamicEventsTheirActions() {
		final Engine engine = new Engine();
		engine.setStopTime(10);
		final List<String> log = new ArrayList<String>();
		final ActiveObject model = new ActiveObject(engine, null, null) {
			private static final long serialVersionUID = 1L;

			final EventTimeout timer = new EventTimeout(this) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void execute() {
					super.execute();
					log.add("timer@" + engine.time());
					// The timer fires at 5 and rearms for 7; at 7 it stops rearming, which leaves
					// two timer entries.
					if (engine.time() < 7)
						restart(2);
				}
			};

			@Override
			public void onStartup() {
				timer.restart(5);
				// No reference to the event is kept; creating it is enough to get it run at time
				// 3.
				new DynamicEvent(this, 3) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void execute() {
						super.execute();
						log.add("event@" + engine.time());
					}
				};
			}
		};
		engine.start(model);
		engine.runFast();
		assertEquals("[event@3.0, timer@5.0, timer@7.0]", log.toString());
	}
}
