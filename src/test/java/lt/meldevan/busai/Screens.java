package lt.meldevan.busai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: starts screens as Android would, runs their background tasks and reads their words. */
final class Screens {

	/**
	 * Static so that settle() uses the executor of the screen started last. start() replaces it
	 * every time.
	 */
	static PausedExecutorService executor;

	/** Deletes the app's databases folder, so the next open installs the shipped database. */
	static void freshDatabase() {
		// The path is tied to the app's package name and must change with it.
		File dir = new File(Environment.getDataDirectory(), "data/lt.meldevan.busaivilnius/databases");
		File[] files = dir.listFiles();
		// listFiles() gives null when the folder does not exist yet.
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		executor = new PausedExecutorService();
		// AsyncTasks queue on the paused executor and run only when settle() runs them.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		T activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		settle();
		return activity;
	}

	/** Runs every queued background task and then the main looper, until both are idle. */
	static void settle() {
		// Background results are posted to the main looper and may queue more tasks. The loop
		// repeats until a pass runs none, and the last idle delivers the final posts.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of every shown TextView (buttons included) under the activity's window, one a line. */
	static String words(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	static void collect(View view, StringBuilder out) {
		// A hidden view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
