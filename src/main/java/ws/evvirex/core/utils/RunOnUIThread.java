package ws.evvirex.core.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread; the services call it from doInBackground to hand back results.
 */
public class RunOnUIThread {

	public interface TaskToRun {
		void task();
	}

	public static void run(final TaskToRun taskToRun) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				taskToRun.task();
			}
		});
	}
}
