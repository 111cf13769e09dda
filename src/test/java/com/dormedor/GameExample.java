package com.dormedor;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dormedor.devicehelper.DeviceHelper;
import com.dormedor.devicehelper.GcmListener;
import com.dormedor.pandoraunitybase.PandoraUnityBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The game's start: Android and the Unity engine launch the base activity, and the game's scripts
 * call the helpers. Run it with
 * mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // Android's part: a device with Play services and a Google account, then the launcher activity.
        PandoraUnityBaseActivity game = Robolectric.buildActivity(PandoraUnityBaseActivity.class).setup().get();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(game.getPackageManager()).installPackage(gms);
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@gmail.com", "com.google"));
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

        // The game's scripts.
        System.out.println("getAccounts: " + game.getAccounts());
        DeviceHelper device = DeviceHelper.getInstance();
        device.initUnity();
        System.out.println("initUnity: done");
        System.out.println("getDeviceInfo: " + device.getDeviceInfo());
        System.out.println("initGCM: " + device.initGCM());
        System.out.println("getGCMToken: " + device.getGCMToken());

        int alarmId = device.setAlarm(3000, "Energy", "Your energy is full", null, 7, "from=alarm");
        System.out.println("setAlarm: " + alarmId);
        // The system fires the alarm when it is due.
        shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification alarm = shadowOf(notifications).getNotification(7);
        System.out.println("alarm notification: " + alarm.extras.get(Notification.EXTRA_TITLE) + " / " + alarm.extras.get(Notification.EXTRA_TEXT));

        // Play services deliver a push message while the game is in the background.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("from", "/topics/global");
        push.putExtra("message", "A new arena season starts today");
        push.putExtra("notifyId", "8");
        push.putExtra("execParam", "from=push");
        Robolectric.buildService(GcmListener.class, push).create().startCommand(0, 1);
        Notification gcm = shadowOf(notifications).getNotification(8);
        System.out.println("push notification: " + gcm.extras.get(Notification.EXTRA_TITLE) + " / " + gcm.extras.get(Notification.EXTRA_TEXT));

        // The player taps the push notification and the game comes back with its execParam.
        Robolectric.buildActivity(PandoraUnityBaseActivity.class, shadowOf(gcm.contentIntent).getSavedIntent()).setup();
        System.out.println("getExecParam: " + device.getExecParam());
        System.out.println("getExecParam again: " + device.getExecParam());

        device.setClipboardData("ARENA-COUPON-42", "Copied to clipboard");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText() + ", toast: " + ShadowToast.getTextOfLatestToast());
    }
}
