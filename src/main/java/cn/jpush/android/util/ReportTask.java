package cn.jpush.android.util;

import android.content.Context;

import org.json.JSONArray;

/** The task of JsonFileCache.submit: sends the cached reports together with the new ones. */
final class ReportTask implements Runnable {
	private final Context context;
	/**
	 * Held as given, so the submitter must not change the array afterwards.
	 */
	private final JSONArray newItems;

	ReportTask(Context context, JSONArray newItems) {
		this.context = context;
		this.newItems = newItems;
	}

	@Override
	public void run() {
		JsonFileCache.sendCached(context, newItems);
	}
}
