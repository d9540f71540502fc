package com.xj.anylogic.engine.internal.progress;

import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog.ModalityType;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Runs a {@link ProgressTask} and blocks until it ends, showing a progress window if it takes
 * long. On the event dispatch thread the task runs in a worker thread while events keep being
 * dispatched; elsewhere, and without a display, it runs in the calling thread with no window.
 */
public final class ProgressDialog {
	
	/** Delay before the window appears when the caller gives none (a negative delay). */
	private static final long DEFAULT_DELAY = 500L;
	
	private ProgressDialog() {
	}
	
	/**
	 * Runs the task and returns its result.
	 * 
	 * @param parent the component the window belongs to; may be null
	 * @param message the text shown while the task runs
	 * @param title the window title
	 * @param cancelable whether the window offers a button that interrupts the task's thread
	 * @param delay milliseconds before the window appears; negative for the default
	 * @param task the job
	 * @return the task's result
	 * @throws Exception the task's own exception, as thrown
	 */
	public static <T> T execute(Component parent, String message, String title, boolean cancelable, long delay,
			ProgressTask<T> task) throws Exception {
		return run(parent, message, title, cancelable, null, delay, task);
	}
	
	/**
	 * Runs the task like {@link #execute}; the window also offers a button that calls
	 * {@link ProgressTask#runAlternative()}.
	 * 
	 * @param alternative the label of that button; null for no button
	 */
	public static <T> T executeWithAlternative(Component parent, String message, String alternative,
			ProgressTask<T> task) throws Exception {
		return run(parent, message, Messages.PRODUCT_NAME, false, alternative, -1L, task);
	}
	
	private static <T> T run(Component parent, String message, String title, boolean cancelable,
			String alternative, long delay, final ProgressTask<T> task) throws Exception {
		final Worker<T> worker = new Worker<T>(task);
		if (GraphicsEnvironment.isHeadless() || !SwingUtilities.isEventDispatchThread()) {
			worker.run();
		} else {
			runWithWindow(parent, message, title, cancelable, alternative, delay, worker);
		}
		Throwable t = worker.error;
		if (t == null) {
			return worker.result;
		}
		if (t instanceof Exception) {
			throw (Exception) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		throw new Exception(t);
	}
	
	private static <T> void runWithWindow(Component parent, String message, String title, boolean cancelable,
			String alternative, long delay, final Worker<T> worker) {
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		Window owner = parent instanceof Window ? (Window) parent
				: parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		final JDialog dialog = new JDialog(owner, title, ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		final JLabel label = new JLabel(message, UIManager.getIcon("OptionPane.informationIcon"), JLabel.LEFT);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JPanel content = new JPanel(new BorderLayout(8, 8));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(label, BorderLayout.NORTH);
		content.add(bar, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					worker.run();
				} finally {
					loop.exit();
				}
			}
		}, title);
		if (cancelable) {
			JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
			cancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					thread.interrupt();
				}
			});
			buttons.add(cancel);
		}
		if (alternative != null) {
			JButton button = new JButton(alternative);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					worker.task.runAlternative();
				}
			});
			buttons.add(button);
		}
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		worker.monitor = new ProgressMonitor() {
			@Override
			public void setMessage(final String text) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						label.setText(text);
					}
				});
			}
		};
		final Component glassPane = busyGlassPaneOf(parent);
		Timer show = new Timer((int) (delay < 0 ? DEFAULT_DELAY : delay), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!worker.done) {
					dialog.pack();
					dialog.setLocationRelativeTo(dialog.getOwner());
					dialog.setVisible(true);
				}
			}
		});
		show.setRepeats(false);
		if (glassPane != null) {
			glassPane.setVisible(true);
		}
		try {
			show.start();
			thread.start();
			// Events go on being dispatched until the worker has ended.
			loop.enter();
		} finally {
			show.stop();
			dialog.dispose();
			if (glassPane != null) {
				glassPane.setVisible(false);
			}
		}
	}
	
	/** The busy glass pane of the parent's window, or null if it has none. */
	private static Component busyGlassPaneOf(Component parent) {
		JRootPane root = parent instanceof javax.swing.RootPaneContainer
				? ((javax.swing.RootPaneContainer) parent).getRootPane()
				: parent != null ? SwingUtilities.getRootPane(parent) : null;
		return root != null && root.getGlassPane() instanceof BusyGlassPane ? root.getGlassPane() : null;
	}
	
	/** Runs the task once and keeps its result or failure. */
	private static final class Worker<T> {
		final ProgressTask<T> task;
		volatile ProgressMonitor monitor;
		volatile T result;
		volatile Throwable error;
		volatile boolean done;
		
		Worker(ProgressTask<T> task) {
			this.task = task;
		}
		
		void run() {
			try {
				result = task.run(monitor);
			} catch (Throwable t) {
				error = t;
			} finally {
				done = true;
			}
		}
	}
}
