/*
 * Shows the notification for an alarm that has fired. It reads the id, title, text and activity
 * class name extras that LocalNotifications.schedule put on the broadcast, drops the id from
 * NotificationIdStore and posts a notification on the default channel, tagged with the id. Tapping
 * the notification opens that activity and passes the id in the data URI.
 */
package org.galvivo.foundation.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.galvivo.foundation.Log;

// Receives scheduled alarms and shows the corresponding notification
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra(LocalNotifications.KEY_ID);
        String title = intent.getStringExtra(LocalNotifications.KEY_TITLE);
        String text = intent.getStringExtra(LocalNotifications.KEY_TEXT);
        String activityClassName = intent.getStringExtra(
            LocalNotifications.KEY_ACTIVITY_CLASS_NAME
        );
        // Removing first means the id leaves the store even if the notification below is never
        // shown, so count() drops once the alarm fires. If the id is absent, remove returns false
        // and writes nothing.
        NotificationIdStore.remove(context, id);

        // Find the activity class and bail if not found
        Class<?> activityClass;
        try {
            // The name is the root activity's class as recorded at scheduling time, so renaming
            // that activity stops alarms set earlier from showing.
            activityClass = Class.forName(activityClassName);
        } catch (ClassNotFoundException e) {
            Log.e(
                LocalNotifications.TAG,
                "Failed to show notification with id '%s' because activity class '%s' is not found",
                id, activityClassName
            );
            return;
        }

        // Find icon references to use in notifications
        int iconSmallResId = 0;
        // On Lollipop and later the "ic_stat_notify" mipmap is looked up by name in the app's own
        // package. Older versions go straight to the app icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            iconSmallResId = context.getResources().getIdentifier(
                LocalNotifications.ICON_SMALL_RES_ID,
                LocalNotifications.ICON_SMALL_RES_TYPE,
                context.getPackageName()
            );
        else
            iconSmallResId = context.getApplicationInfo().icon;
        // getIdentifier returns 0 when no "ic_stat_notify" mipmap exists. The app's icon is used
        // then, since the system refuses a notification without a small icon.
        if (iconSmallResId == 0)
            iconSmallResId = context.getApplicationInfo().icon;
        // decodeResource returns null when the app icon cannot be decoded as a bitmap. The large
        // icon is then skipped further down.
        Bitmap iconLarge = BitmapFactory.decodeResource(
            context.getResources(),
            context.getApplicationInfo().icon
        );

        // Build notification intent
        Intent notificationIntent = new Intent(context, activityClass);
        Uri uri = Uri.parse(LocalNotifications.PROTOCOL_NOTIFICATION + id);
        notificationIntent.setData(uri);
        PendingIntent contentIntent = PendingIntent.getActivity(
            context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT
        );

        // Perform the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
            context,
            LocalNotifications.DEFAULT_CHANNEL_ID
        )
            .setContentIntent(contentIntent)
            .setTicker(title)
            .setContentTitle(title)
            .setContentText(text)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true);

        // Add the icons if available
        if (iconSmallResId > 0)
            builder.setSmallIcon(iconSmallResId);
        if (iconLarge != null)
            builder.setLargeIcon(iconLarge);

        // Build and show the notification
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager)context.getSystemService(
            Context.NOTIFICATION_SERVICE
        );
        if (manager != null) {
            // Tag id with number 0 identifies the notification, so firing the same id again
            // replaces the one already shown instead of adding another.
            manager.notify(id, 0, notification);
        }
    }
}
