/*
 * Public entry points that schedule, cancel, count and log local notifications, all using
 * Foundation.getRootActivity() as context. schedule creates the default channel, records the id in
 * NotificationIdStore and sets an RTC_WAKEUP alarm that broadcasts to AlarmReceiver. Each id gets
 * its own alarm through the data URI PROTOCOL_ALARM + id, and cancelInternal rebuilds that same
 * intent to match it. AlarmReceiver removes ids as they fire, so the store holds ids that are
 * scheduled but not yet fired or cancelled.
 */
package org.galvivo.foundation.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.Log;

// An API that allows the sending of local notifications within an app
@SuppressWarnings("unused")
public final class LocalNotifications {

    // Constants
    public static final String TAG = "LocalNotifications";
    /**
     * Extra keys written here and read back by AlarmReceiver; both sides must use the same values.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_TEXT = "Text";
    public static final String KEY_ACTIVITY_CLASS_NAME = "ActivityClassName";
    /**
     * Used both to create the channel here and to build the notification in AlarmReceiver.
     */
    public static final String DEFAULT_CHANNEL_ID = "default_channel";
    public static final String DEFAULT_CHANNEL_NAME = "General";
    public static final String ICON_SMALL_RES_ID = "ic_stat_notify";
    public static final String ICON_SMALL_RES_TYPE = "mipmap";
    /**
     * Intent extras do not count when Android matches intents, so these URI prefixes plus the id
     * keep each id's alarm and tap intent apart.
     */
    public static final String PROTOCOL_NOTIFICATION = "hiveLN://";
    public static final String PROTOCOL_ALARM = "hiveLNAlarm://";


    // Schedules a notification
    public static void schedule(String id, String title, String text, long timeMsUtc) {

        // Get the root activity
        Activity rootActivity = Foundation.getRootActivity();

        // Create the default notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on. Creating a channel that already exists does
            // not duplicate it, so doing it on every call is harmless.
            NotificationManager n = (NotificationManager)rootActivity.getSystemService(
                Context.NOTIFICATION_SERVICE
            );
            if (n != null) {
                final NotificationChannel channel = new NotificationChannel(
                    DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT
                );
                n.createNotificationChannel(channel);
            }
        }

        // Default title to application name if null
        if (title == null) {
            try {
                // labelRes is 0 when the label is not a string resource. getString then throws,
                // the catch swallows it, and the title stays null.
                title = rootActivity.getResources().getString(
                    rootActivity.getApplicationContext().getApplicationInfo().labelRes
                );
            } catch (Throwable ignored) {}
        }

        // Store the notification ID
        NotificationIdStore.add(rootActivity, id);

        // Set an alarm to receive the notification
        final Intent intent = new Intent(rootActivity, AlarmReceiver.class);
        Uri uri = Uri.parse(PROTOCOL_ALARM + id);
        intent.setData(uri);
        intent.putExtra(KEY_ID, id);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_TEXT, text);
        intent.putExtra(KEY_ACTIVITY_CLASS_NAME, rootActivity.getClass().getName());
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for the same id, so the new title
        // and text extras take effect.
        final PendingIntent sender = PendingIntent.getBroadcast(
            rootActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT
        );
        AlarmManager alarmManager = (AlarmManager) rootActivity.getSystemService(Context.ALARM_SERVICE);
        if (sender != null && alarmManager != null) {
            // Cancelling first clears an alarm set earlier for the same id, so rescheduling an id
            // moves it instead of firing it twice.
            alarmManager.cancel(sender);
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMsUtc, sender);
        }
    }

    /**
     * Matches the alarm by data URI alone, as schedule set it; the extras are not needed for the
     * match. If the PendingIntent or the alarm service is missing, the store is left unchanged.
     */
    private static void cancelInternal(String id, boolean removeFromIdStore) {
        // Get the root activity
        Activity rootActivity = Foundation.getRootActivity();

        // Cancel alarm intent
        final Intent intent = new Intent(rootActivity, AlarmReceiver.class);
        Uri uri = Uri.parse(PROTOCOL_ALARM + id);
        intent.setData(uri);
        final PendingIntent sender = PendingIntent.getBroadcast(
            rootActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT
        );
        AlarmManager alarmManager = (AlarmManager) rootActivity.getSystemService(Context.ALARM_SERVICE);
        if (sender != null && alarmManager != null) {
            // Only the pending alarm is removed; a notification already shown for this id stays
            // visible.
            alarmManager.cancel(sender);
            if (removeFromIdStore) {
                NotificationIdStore.remove(rootActivity, id);
            }
        }
    }

    // Cancels a notification
    public static void cancel(String id) {
        cancelInternal(id, true);
    }

    // Cancels all notifications
    public static void cancelAll() {
        Activity rootActivity = Foundation.getRootActivity();
        for (String id : NotificationIdStore.getIds(rootActivity)) {
            // Passes false because removing ids one by one would change the list being iterated.
            // The whole store is cleared once after the loop instead.
            cancelInternal(id, false);
        }
        NotificationIdStore.clear(rootActivity);
    }

    // Remaining count of scheduled notifications
    public static int count() {
        // Counts ids that are scheduled but not yet fired or cancelled.
        return NotificationIdStore.getIds(Foundation.getRootActivity()).size();
    }

    // Log stored notification IDs
    public static void logStoredNotificationIds() {
        for (String id : NotificationIdStore.getIds(Foundation.getRootActivity())) {
            // Writes one id per line, followed by a separator line.
            Log.d(TAG, id);
        }
        Log.d(TAG, "-------");
    }
}
