package com.dalvonix.gfriendnewsongs;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Runs a task on the main thread every half second while started; the screens use it to blink
 * the current time. start() and stop() may be called in any state.
 */
public class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private Tick tick;

	public BlinkController(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (tick == null) {
			tick = new Tick(this);
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop() {
		if (tick != null) {
			handler.removeCallbacks(tick);
			tick = null;
		}
	}

	// Holds its controller weakly, so a blink left running does not keep its screen alive.
	private static final class Tick implements Runnable {
		private final WeakReference<BlinkController> owner;

		Tick(BlinkController owner) {
			this.owner = new WeakReference<BlinkController>(owner);
		}

		@Override
		public void run() {
			BlinkController controller = owner.get();
			if (controller != null && controller.tick == this) {
				controller.task.run();
				controller.handler.postDelayed(this, INTERVAL_MS);
			}
		}
	}
}
