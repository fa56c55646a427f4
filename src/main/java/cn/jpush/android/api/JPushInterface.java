package cn.jpush.android.api;

import java.util.HashMap;
import java.util.Map;

/** The app's way in: the notification builders it sets, by builder id. */
public final class JPushInterface {
	private static final Map<Integer, PushNotificationBuilder> builders = new HashMap<Integer, PushNotificationBuilder>();
	private static final PushNotificationBuilder defaultBuilder = new PushNotificationBuilder();

	private JPushInterface() {
	}

	/** Sets the builder that shows the notifications of the given builder id. */
	public static synchronized void setPushNotificationBuilder(int builderId, PushNotificationBuilder builder) {
		// The tag is the builder id as text; one builder set under two ids keeps the tag of the
		// last.
		builder.tag = String.valueOf(builderId);
		builders.put(builderId, builder);
	}

	static synchronized PushNotificationBuilder getNotificationBuilder(int builderId) {
		PushNotificationBuilder builder = builders.get(builderId);
		// An id never set falls back to one shared default builder, whose tag this class never
		// sets.
		return builder == null ? defaultBuilder : builder;
	}

	static synchronized boolean hasCustomBuilder(int builderId) {
		return builders.containsKey(builderId);
	}
}
