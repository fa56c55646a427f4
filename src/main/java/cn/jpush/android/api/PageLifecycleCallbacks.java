package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Hands every activity's resume and pause to the tracker. */
final class PageLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onActivityResumed(Activity activity) {
		// Every activity reaches the tracker here. An activity also extending InstrumentedActivity
		// reports each resume twice, and the tracker rejects the second while its page is open.
		PageTracker.getInstance().onResume(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		PageTracker.getInstance().onPause(activity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
