package cn.jpush.android.api;

import android.app.Activity;

/** An activity whose resume and pause the tracker records. */
public class InstrumentedActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		// The tracker requires an Activity subclass on the call stack, which this override
		// supplies.
		PageTracker.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.getInstance().onPause(this);
	}
}
