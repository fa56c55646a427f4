package cn.jpush.android.api;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.CustomMessage;
import cn.jpush.android.data.PushMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notifications built and numbered from a message, and builders set by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static PushMessage message(String id, String overrideId) {
		PushMessage message = new PushMessage();
		message.messageId = id;
		message.overrideMessageId = overrideId;
		return message;
	}

	@Test
	public void notificationTakesIconFlagsAndDefaultsFromTheMessage() {
		int[][] cases = { // iconType, clearMode, alertType, sdk message -> icon, flags, defaults
				{ 0, 0, 0, 0, android.R.drawable.sym_action_email, FLAG_SHOW_LIGHTS, DEFAULT_ALL },
				{ 1, 1, 1, 0, android.R.drawable.ic_menu_share, FLAG_AUTO_CANCEL, DEFAULT_SOUND },
				{ 2, 2, 2, 0, android.R.drawable.star_big_on, FLAG_NO_CLEAR, DEFAULT_VIBRATE },
				{ 3, 9, 3, 0, android.R.drawable.ic_menu_gallery, FLAG_SHOW_LIGHTS, DEFAULT_LIGHTS },
				{ 9, 0, 9, 1, android.R.drawable.ic_menu_share, FLAG_SHOW_LIGHTS, DEFAULT_SOUND | DEFAULT_VIBRATE } };
		// Row four shows clearMode 9 flagged like 0; the last row, an SDK message with both types
		// 9, gets the share icon with sound plus vibration.
		for (int[] c : cases) {
			PushMessage message = message("1", null);
			message.content = "content";
			message.iconType = c[0];
			message.clearMode = c[1];
			message.alertType = c[2];
			message.isSdkMessage = c[3] == 1;
			// The content intent is a broadcast exactly when the message is an SDK one.
			boolean asBroadcast = c[3] == 1;
			Notification n = PushNotifier.buildNotification(context, 1, new Intent("open"), message, false, asBroadcast);
			assertArrayEquals(new int[] { c[4], c[5], c[6] }, new int[] { n.icon, n.flags, n.defaults });
			assertEquals("content", n.tickerText);
			assertEquals(asBroadcast, shadowOf(n.contentIntent).isBroadcast());
			assertEquals("open", shadowOf(n.contentIntent).getSavedIntent().getAction());
		}
	}

	@Test
	public void notificationIdIsANumericIdAsItIsOrItsAdler32OffsetPerIndex() {
		Adler32 adler = new Adler32();
		adler.update("msg-a".getBytes());
		// Adler32 is an unsigned 32-bit value; the cast to int may make it negative.
		int hash = (int) adler.getValue();
		assertEquals(hash, PushNotifier.getNotificationId(message("msg-a", null), 0));
		// Index 1 adds 13889152 to the hash; a large index must still give a positive id.
		assertEquals(hash + 13889152, PushNotifier.getNotificationId(message("msg-a", null), 1));
		assertTrue(PushNotifier.getNotificationId(message("msg-a", null), 200) > 0);
		// A numeric message id is the notification id as it is, whatever the index.
		assertEquals(1234, PushNotifier.getNotificationId(message("1234", null), 1));
		// An override id takes the place of the message id.
		assertEquals(99, PushNotifier.getNotificationId(message("msg-a", "99"), 0));
		// A null id gives 0.
		assertEquals(0, PushNotifier.getNotificationId(message(null, null), 0));
	}

	@Test
	public void builderTheAppSetIsUsedForItsIdAndCountsAsCustom() {
		final List<String> built = new ArrayList<String>();
		PushNotificationBuilder own = new PushNotificationBuilder() {
			@Override
			public Notification buildNotification(String content, Map<String, String> extras) {
				built.add(content);
				return new Notification();
			}
		};
		JPushInterface.setPushNotificationBuilder(41, own);
		assertSame(own, JPushInterface.getNotificationBuilder(41));
		// A builder set by the app counts as custom and is tagged with its id as text; an id
		// without one falls back to the builder of id 0.
		assertTrue(JPushInterface.hasCustomBuilder(41));
		assertEquals("41", own.getTag());
		PushNotificationBuilder fallback = JPushInterface.getNotificationBuilder(42);
		assertNotSame(own, fallback);
		assertSame(fallback, JPushInterface.getNotificationBuilder(0));
		assertFalse(JPushInterface.hasCustomBuilder(42));

		CustomMessage message = new CustomMessage();
		// notifyByBuilder with builderId 41 sends the build through own, which records the
		// content.
		message.isSdkMessage = message.notifyByBuilder = true;
		message.builderId = 41;
		message.messageId = "5";
		message.content = "hello";
		// stops after the build: the NotificationManager's service name is hidden
		assertThrows(NullPointerException.class, () -> PushNotifier.postNotification(context, message, false, false));
		// The app's builder ran exactly once, with the message content.
		assertEquals("[hello]", built.toString());
	}
}
