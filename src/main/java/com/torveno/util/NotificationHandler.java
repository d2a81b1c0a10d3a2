package com.torveno.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Posts status bar notifications with the icon and application name set beforehand.
 */
public class NotificationHandler {
    private static Context context;
    private static int notificationIcon;
    private static String appName;

    public static void setContext(Context aContext) {
        context = aContext;
    }

    public static void setNotificationIcon(int icon) {
        notificationIcon = icon;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    /**
     * Posts (or replaces) the notification with the given id. Touching it starts the activity of
     * the given intent; requestCode is the request code of that PendingIntent, which carries the
     * intent's current extras. With autoCancel the notification goes away when touched.
     */
    public static void addNotification(String title, String text, Intent intent, int id, int requestCode, boolean autoCancel) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(notificationIcon)
                .setTicker(appName + ": " + title)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(autoCancel)
                .setWhen(System.currentTimeMillis())
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
