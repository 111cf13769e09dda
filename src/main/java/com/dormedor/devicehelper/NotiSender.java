/*
 * Turns an alarm's extras or a push message's data bundle into a system notification.
 * sendNotification decides whether to show it at all, from the foreground state and the flags
 * DeviceHelper.init stored. It then either posts the notification at once or has ImageDownloader
 * fetch a picture first. notifyNotification builds the tap intent, which opens the app's launch
 * activity with execParam as the URI query. It picks icons and a title with fallbacks, and posts
 * through notification channels on API 26 and up or through NotificationCompat below that.
 */
package com.dormedor.devicehelper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class NotiSender {
    static String TAG = "NotiSender";

    // 액티비티가 실행되지 않아도 호출이 가능하도록 정적 메소드를 사용한다.
    protected static void sendNotification(final Context context, String from, final Bundle data) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );

        // The "devicealarm" tag from AlarmReceiver selects the alarm flag, and any other source
        // selects the push flag. Example: with fg_show_gcm false, a push message arriving while
        // the app is in front is dropped, while the same message in the background is shown.
        if (from == "devicealarm") {
            // Alarm에 대한 처리
            if ( !sharedPref.getBoolean("fg_show_alarm", false) && isAppOnForeground(context)) {
                return;
            }
        } else {
            // GCM에 대한 처리
            if( !sharedPref.getBoolean("fg_show_gcm", false) && isAppOnForeground(context)) {
                return;
            }
        }

        final String title = data.getString("title");
        final String message = data.getString("message");
        String imgUrl = data.getString("imgUrl");
        final String execParam = data.getString("execParam");
        // No options are passed on, so notifyNotification receives null from each path here.
        final String options = null;
        int notifyId = 0;

        // Alarm extras hold notifyId as an int while push data values arrive as strings, so it is
        // read as an Object and parsed from its text. Both "7" and 7 give 7, and a missing key
        // keeps 0.
        Object nid = data.get("notifyId");
        if( nid != null ) notifyId = Integer.parseInt(nid.toString());

        // A message is required; a missing title is filled in later from the app label.
        if( message == null || message.isEmpty() ) return;

        if( imgUrl != null && !imgUrl.isEmpty() ) {
            try {
                // Downloads the image asynchronously, then posts the notification with it. An
                // invalid URL posts the notification without the image.
                ImageDownloader downloader = new ImageDownloader(context, title, message, notifyId, execParam, options);
                downloader.execute(new URL(imgUrl));
            } catch( MalformedURLException e ) {
                notifyNotification(context, title, message, null, notifyId, execParam, options);
            }
        } else {
            notifyNotification(context, title, message, null, notifyId, execParam, options);
        }
    }

    /**
     * True only when the process whose name equals the package name has foreground importance. A
     * process with a suffixed name does not count, and a null process list counts as background.
     */
    private static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false below API 26 so the caller falls back to NotificationCompat; otherwise posts
     * the notification and returns true.
     */
    protected static boolean notifyNotification_Oreo(Context context, int smallIconId, Bitmap largeIcon, PendingIntent pendingIntent,
                                                             String title, String message, Bitmap bigPicture, int notifyNo) {

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ){
            return false;
        } else {
            Notification.Builder builder = new Notification.Builder(context, "default");

            builder.setContentTitle(title);
            builder.setContentText(message);
            if (bigPicture != null) {
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bigPicture).setSummaryText(message));
            } else {
                builder.setStyle(new Notification.BigTextStyle().bigText(message).setBigContentTitle(title));
            }

            builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(smallIconId);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channel settings take effect only when a channel is first created; later calls reuse
            // the existing channel as the system holds it.
            NotificationChannel mChannel = notificationManager.getNotificationChannel("default");

            if(mChannel == null){
                CharSequence name = "Notification";// The user-visible name of the channel.
                mChannel = new NotificationChannel("default", name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(mChannel);
            }

            // In the background the notification moves to the high-importance "notify" channel,
            // which can appear as a heads-up; in the foreground it stays on "default".
            if(!isAppOnForeground(context)){
                NotificationChannel mChannelForeground = notificationManager.getNotificationChannel("notify");
                if(mChannelForeground == null){
                    CharSequence name = "Notification";// The user-visible name of the channel.
                    mChannelForeground = new NotificationChannel("notify", name, NotificationManager.IMPORTANCE_HIGH);
                    mChannelForeground.enableLights(true);
                    mChannelForeground.enableVibration(true);
                    mChannelForeground.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(mChannelForeground);
                }
                builder.setChannelId("notify");
            }

            // Posting with an ID already in use replaces that notification, so alarms sharing a
            // notify ID show one at a time.
            notificationManager.notify(notifyNo, builder.build());
        }

        return true;
    }

    /**
     * bigPicture is null on the direct paths from sendNotification, which selects the big-text
     * style instead of the picture style.
     */
    protected static void notifyNotification(Context context, String title, String message, Bitmap bigPicture,
                                             int notifyNo, String execParam, String options) {

        if (message == null || message.isEmpty()) return;

        String packageName = context.getPackageName();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (execParam != null && !execParam.isEmpty()) {
            // Example: execParam "stage=3" gives data "?stage=3", a URI whose query
            // DeviceHelper.getExecParam returns.
            intent.setData(Uri.parse("?" + execParam));
        }


        // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent only between intents
        // that match, and execParam is in the data, so each notification keeps its own.
        PendingIntent p = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Resources r = context.getApplicationContext().getResources();

        int drawableIdSmall = 0;
        int drawableIdLarge = 0;

        {
            // getIdentifier gives 0 for a drawable name the app lacks.
            drawableIdSmall = r.getIdentifier("noti_icon_small", "drawable", packageName);
            drawableIdLarge = r.getIdentifier("noti_icon_large", "drawable", packageName);
        }

        int icon = 0;
        try {
            // Stays 0 if the lookup fails, and then any missing icon falls back to 0 as well.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            icon = ai.icon;
        } catch (Exception e) {
        }

        // 아이콘 리소스가 없으면 앱 아이콘 사용
        if (drawableIdSmall == 0) drawableIdSmall = icon;
        if (drawableIdLarge == 0) drawableIdLarge = icon;

        Bitmap largeIcon = BitmapFactory.decodeResource(r, drawableIdLarge);
        if (title == null || title.isEmpty()) {
            try {
                // The app label becomes the title, and if that lookup fails the title is empty.
                title = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
            } catch (Exception e) {
                title = "";
            }
        }

        // On API 26 and up the channel path posts the notification and the method ends here, so
        // the builder below serves only older releases.
        if( notifyNotification_Oreo(context, drawableIdSmall, largeIcon, p, title, message, bigPicture, notifyNo) ) {
            return;
        }


        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        nb.setDefaults(Notification.DEFAULT_ALL);
        if( !isAppOnForeground(context) ){
            nb.setPriority(Notification.PRIORITY_MAX);//PRIORITY_MAX, 즉 최대값으로 설정하고 알림을 발생시키면 날아오자 마자 크게 뜨게 된다.
        }
        nb.setSmallIcon(drawableIdSmall);
        nb.setLargeIcon(largeIcon);
        nb.setContentTitle(title);
        nb.setContentText(message);
        if (bigPicture != null) {
            nb.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(message));
        } else {
            nb.setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title));
        }
        nb.setContentIntent(p);
        nb.setAutoCancel(true);

        // Ticker text is what accessibility services and older releases announce when the
        // notification arrives.
        nb.setTicker(message);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyNo, nb.build());
    }
}
