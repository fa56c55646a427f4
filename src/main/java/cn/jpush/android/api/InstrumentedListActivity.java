package cn.jpush.android.api;

import android.app.ListActivity;

/** A list activity whose resume and pause the tracker records. */
public class InstrumentedListActivity extends ListActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// Same recording as InstrumentedActivity, for screens that extend ListActivity.
		PageTracker.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.getInstance().onPause(this);
	}
}
