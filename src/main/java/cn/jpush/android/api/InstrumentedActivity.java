package cn.jpush.android.api;

import android.app.Activity;

/** An activity whose resume and pause the tracker records. */
public class InstrumentedActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		e.b().a(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		e.b().b(this);
	}
}
