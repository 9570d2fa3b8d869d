package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper, for each test's end: the screens' background work finishes, then the screens end as the system ends
 * them (onPause, onDestroy, window removed), so their refresh timers stop. Left running, a timer refreshes its old
 * list, and Robolectric lays it out on the main looper while it sets up the next test, before that test has an
 * application (the rows' Html.fromHtml then fails on ActivityThread.currentApplication()).
 */
public class OpenScreens {
	// no AsyncTask runs or waits to run
	static boolean tasksDone() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	public static void closeAll() throws InterruptedException {
		for (int i = 0; i < 500 && !tasksDone(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.RESTARTED, Stage.CREATED}) {
			for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
				if (stage == Stage.RESUMED)
					instrumentation.callActivityOnPause(activity);
				instrumentation.callActivityOnDestroy(activity);
				View window = activity.getWindow().peekDecorView();
				if (window != null && window.isAttachedToWindow())
					activity.getWindowManager().removeViewImmediate(window);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
