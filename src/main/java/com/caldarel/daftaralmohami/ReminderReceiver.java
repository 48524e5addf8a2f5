/*
 * Turns each reminder alarm into a notification whose title and text come from the intent's
 * "title" and "body" extras. Tapping it opens MainActivity and clears it. On Android 8 and later
 * the "reminders" channel is created on each receive before anything is posted to it.
 */
package com.caldarel.daftaralmohami;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * المنبّه بيوصل هنا (من scheduleReminders) فبيطلع إشعار بعنوان الموعد ونصه؛ الضغط عليه بيفتح التطبيق.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context c, Intent in) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so running this on every alarm is
            // fine.
            nm.createNotificationChannel(new NotificationChannel("reminders", "التذكيرات", NotificationManager.IMPORTANCE_HIGH));
            b = new Notification.Builder(c, "reminders");
        } else b = new Notification.Builder(c);
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(in.getStringExtra("title"))
                .setContentText(in.getStringExtra("body"))
                .setContentIntent(open)
                .setAutoCancel(true);
        // The id is the current millisecond count cast to int, so separate reminders get separate
        // notifications and do not replace each other.
        nm.notify((int) System.currentTimeMillis(), b.build());
    }
}
