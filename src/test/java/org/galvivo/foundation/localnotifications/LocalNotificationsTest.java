/*
 * Tests scheduling of local notifications through LocalNotifications. Each schedule call stores an
 * id and sets an RTC_WAKEUP alarm whose intent carries the id and texts, and firing that alarm
 * shows the notification and drops the id. Alarms are read back through Robolectric's
 * ShadowAlarmManager, with trigger times given relative to the now captured before each test, so
 * expectations such as "a at 60000" don't depend on the clock. The tests also cover the id file,
 * replacement on rescheduling, cancellation and an alarm naming an activity class that doesn't
 * exist.
 */
package org.galvivo.foundation.localnotifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galvivo.foundation.UnityTestCase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

public class LocalNotificationsTest extends UnityTestCase {
	private AlarmManager alarms;
	private NotificationManager notifications;
	private long now;

	@Before
	public void emptyStore() {
		// The id store is cached per process; each test starts with none stored.
		NotificationIdStore.clear(activity);
		alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Captured after clearing and before any scheduling, so schedule(id, ..., now + 60000)
		// reads back from scheduledAlarms() as "id at 60000".
		now = System.currentTimeMillis();
	}

	/** Each scheduled alarm as "id at time", oldest first. */
	private List<String> scheduledAlarms() {
		List<String> result = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Every alarm must be RTC_WAKEUP, so an alarm of any other type fails whichever test
			// lists the alarms.
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// The trigger time minus now gives the offset; for example, now + 120000 becomes "b at
			// 120000".
			result.add(intent.getStringExtra(LocalNotifications.KEY_ID) + " at " + (alarm.getTriggerAtMs() - now));
		}
		return result;
	}

	/**
	 * Returns the first alarm whose saved intent carries this id, or null; callers dereference the
	 * result at once, so a missing alarm shows up as a NullPointerException.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(String id) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(LocalNotifications.KEY_ID)))
				return alarm;
		return null;
	}

	@Test
	public void scheduledNotificationIsShownWhenItsAlarmFires() {
		LocalNotifications.schedule("a", "Hello", "World", now + 60000);
		LocalNotifications.schedule("b", null, "Two", now + 120000);
		assertEquals(2, LocalNotifications.count());
		assertEquals(Arrays.asList("a at 60000", "b at 120000"), scheduledAlarms());

		shadowOf(alarms).fireAlarm(alarmFor("a"));
		runUnityThread();

		// The notification is looked up with the scheduled id as its tag and 0 as its number.
		Notification shown = shadowOf(notifications).getNotification("a", 0);
		assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("World", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(LocalNotifications.DEFAULT_CHANNEL_ID, shown.getChannelId());
		assertEquals(activity.getResources().getIdentifier("ic_stat_notify", "mipmap", activity.getPackageName()),
				shown.getSmallIcon().getResId());
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(activity.getClass().getName(), opens.getComponent().getClassName());
		// Firing "a" drops its id, so the count goes from 2 to 1 while "b" stays scheduled.
		assertEquals(1, LocalNotifications.count());

		shadowOf(alarms).fireAlarm(alarmFor("b"));
		runUnityThread();
		// "b" was scheduled with a null title, and the notification is shown with "Foundation" as
		// its title.
		assertEquals("Foundation", shadowOf(notifications).getNotification("b", 0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, LocalNotifications.count());
	}

	@Test
	public void reschedulingAnIdReplacesItsAlarm() {
		LocalNotifications.schedule("a", "Hello", "World", now + 60000);
		LocalNotifications.schedule("a", "Hello", "Later", now + 90000);
		assertEquals(1, LocalNotifications.count());
		// Only the later alarm is left, with both its time and its text taken from the second
		// call.
		assertEquals(Arrays.asList("a at 90000"), scheduledAlarms());
		assertEquals("Later", shadowOf(alarmFor("a").operation).getSavedIntent().getStringExtra(LocalNotifications.KEY_TEXT));
	}

	@Test
	public void cancelAndCancelAllDropAlarmsAndIds() {
		LocalNotifications.schedule("a", "A", "1", now + 60000);
		LocalNotifications.schedule("b", "B", "2", now + 120000);
		LocalNotifications.schedule("c", "C", "3", now + 180000);
		LocalNotifications.cancel("b");
		assertEquals(2, LocalNotifications.count());
		assertEquals(Arrays.asList("a at 60000", "c at 180000"), scheduledAlarms());
		// Only called to check that it runs without throwing; nothing is asserted about its
		// output.
		LocalNotifications.logStoredNotificationIds();
		LocalNotifications.cancelAll();
		assertEquals(0, LocalNotifications.count());
		assertTrue(scheduledAlarms().isEmpty());
	}

	@Test
	public void storedIdsAreReadBackFromTheirFile() throws Exception {
		LocalNotifications.schedule("a", "A", "1", now + 60000);
		LocalNotifications.schedule("b", "B", "2", now + 120000);
		File store = new File(activity.getFilesDir(), "hiveLocalNotifications");
		// Ids are stored one per line, in the order they were scheduled.
		assertEquals(Arrays.asList("a", "b"), Files.readAllLines(store.toPath()));
		// As after a restart of the app: nothing cached yet.
		ReflectionHelpers.setStaticField(NotificationIdStore.class, "ids", null);
		// With the cache emptied, the count of 2 can only come from reading the file again.
		assertEquals(2, LocalNotifications.count());
		LocalNotifications.cancelAll();
		// cancelAll deletes the file instead of leaving it empty.
		assertFalse(store.exists());
	}

	@Test
	public void alarmForAMissingActivityShowsNothingButDropsItsId() {
		LocalNotifications.schedule("a", "Hello", "World", now + 60000);
		Intent alarm = shadowOf(alarmFor("a").operation).getSavedIntent();
		alarm.putExtra(LocalNotifications.KEY_ACTIVITY_CLASS_NAME, "org.galvivo.Missing");
		// The receiver is called directly with the altered intent, since editing the saved intent
		// doesn't go through fireAlarm.
		new AlarmReceiver().onReceive(activity.getApplicationContext(), alarm);
		assertNull(shadowOf(notifications).getNotification("a", 0));
		// The id is dropped even though no notification is shown.
		assertEquals(0, LocalNotifications.count());
	}
}
