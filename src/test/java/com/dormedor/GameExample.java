/*
 * Drives the game's Android side from start to finish under Robolectric and prints each result. It
 * builds the base activity and registers a Play services package and an account. It then exercises
 * DeviceHelper for device info, messaging, alarms, push notifications, exec params and the
 * clipboard, firing alarms and delivering pushes through Robolectric shadows. For payments it
 * registers PlayStoreBillingService as the bound billing service, calls GooglePaymentHelper, and
 * runs each purchase through PurchaseActivity. Messages sent to the game appear under the Unity
 * log tag, and printResponses prints them in order.
 */
package com.dormedor;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.dormedor.devicehelper.DeviceHelper;
import com.dormedor.googlepaymenthelper.GooglePaymentHelper;
import com.dormedor.googlepaymenthelper.PurchaseActivity;
import com.dormedor.devicehelper.GcmListener;
import com.dormedor.pandoraunitybase.PandoraUnityBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * The game's start: Android and the Unity engine launch the base activity, and the game's scripts
 * call the helpers. Run it with
 * mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * How many Unity log entries have been printed so far. printResponses advances it so each
     * message is printed once.
     */
    private int printed;
    /**
     * Kept so that runPurchaseActivity can ask the same store to answer each buy.
     */
    private PlayStoreBillingService store;

    @Test
    public void run() throws Exception {
        // Android's part: a device with Play services and a Google account, then the launcher activity.
        PandoraUnityBaseActivity game = Robolectric.buildActivity(PandoraUnityBaseActivity.class).setup().get();
        // Registers the Play services package name with the shadow package manager, so lookups of
        // that package find it installed.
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
        // Schedules two alarms and cancels the first by the id that setAlarm returned, so the
        // printed count reflects what cancelAlarm removed.
        int reminder = device.setAlarm(60000, "Daily", "Your daily reward is waiting", null, 9, null);
        device.setAlarm(120000, "Arena", "The arena opens soon", null, 10, null);
        device.cancelAlarm(reminder);
        System.out.println("setAlarm: " + reminder + ", cancelAlarm(" + reminder + "), alarms left: "
                + shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        device.clearAlarm();
        System.out.println("clearAlarm, alarms left: "
                + shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // Play services deliver a push message while the game is in the background.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("from", "/topics/global");
        push.putExtra("message", "A new arena season starts today");
        // notifyId travels as a string extra and names notification 8, which is read back below.
        push.putExtra("notifyId", "8");
        push.putExtra("execParam", "from=push");
        // startCommand delivers the push intent to the service, as the system would.
        Robolectric.buildService(GcmListener.class, push).create().startCommand(0, 1);
        Notification gcm = shadowOf(notifications).getNotification(8);
        System.out.println("push notification: " + gcm.extras.get(Notification.EXTRA_TITLE) + " / " + gcm.extras.get(Notification.EXTRA_TEXT));

        // The player taps the push notification and the game comes back with its execParam.
        Robolectric.buildActivity(PandoraUnityBaseActivity.class, shadowOf(gcm.contentIntent).getSavedIntent()).setup();
        // getExecParam is called twice, so the output shows whether the first read changes what
        // later reads return.
        System.out.println("getExecParam: " + device.getExecParam());
        System.out.println("getExecParam again: " + device.getExecParam());

        device.setClipboardData("ARENA-COUPON-42", "Copied to clipboard");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText() + ", toast: " + ShadowToast.getTextOfLatestToast());
    
        // Payments. Android's part: the Play Store's billing service, bound by its intent.
        store = new PlayStoreBillingService(game);
        // Products the fake store offers, one in-app item and one subscription, matching the SKU
        // lists set below.
        store.addProduct("inapp", "gem_100", "100 Gems", "$0.99");
        store.addProduct("subs", "vip_month", "VIP Pass", "$4.99");
        // Binding the billing intent now connects to store, so the helper's bindService call
        // reaches the fake service.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);

        GooglePaymentHelper payment = GooglePaymentHelper.getInstance();
        payment.initUnity("Shop", "OnPayment");
        // Each printResponses(n) call waits until n Unity messages exist in total, here covering
        // the one that initialization sends.
        printResponses(1);
        payment.setSkuList(new String[]{"gem_100"});
        payment.setSubsSkuList(new String[]{"vip_month"});
        // The game's scripts reach updateInventory through JNI, which passes over Java's access rules.
        Method updateInventory = GooglePaymentHelper.class.getDeclaredMethod("updateInventory");
        updateInventory.setAccessible(true);
        updateInventory.invoke(payment);
        printResponses(2);
        System.out.println("getAllSkuDetails: " + payment.getAllSkuDetails());

        // The store answers every buy unpaid: only a test's own call makes one go through.
        payment.purchase("gem_100", "player-1");
        runPurchaseActivity(game);
        printResponses(3);
        payment.subscribe("vip_month", "player-1");
        runPurchaseActivity(game);
        printResponses(4);
        System.out.println("getAllPurchases: " + payment.getAllPurchases());
        payment.consume("gem_100");
        printResponses(4);
        System.out.println("consume(gem_100): nothing sent, the item is not owned");
        payment.destroy();
    }

    /** Android's part of a purchase: PurchaseActivity with the intent that the helper started, the Play Store's buy screen, and its answer handed back. */
    private void runPurchaseActivity(Activity game) {
        // The helper's purchase call started PurchaseActivity. Its intent is taken from the
        // application's started-activity queue and used to build the activity.
        Intent started = shadowOf(game.getApplication()).getNextStartedActivity();
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, started).setup();
        // The activity opened the buy screen through an intent sender. The recorded request
        // carries the request code that the answer must use.
        ShadowActivity.IntentSenderRequest buy = shadowOf(controller.get()).getLastIntentSenderRequest();
        // The next started activity is handed to the store, which builds the answer intent.
        Intent answer = store.answerBuy(shadowOf(game.getApplication()).getNextStartedActivity());
        // A RESPONSE_CODE of 0 maps to RESULT_OK. Any other value, or a missing extra (default 1),
        // maps to RESULT_CANCELED.
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(controller.get()).callOnActivityResult(buy.requestCode, resultCode, answer);
        // Runs the activity through the rest of its lifecycle once the result has been delivered.
        controller.pause().stop().destroy();
    }

    /** Prints what reached the game through UnityPlayer.UnitySendMessage, waiting until there are n messages in all. */
    private void printResponses(int n) throws InterruptedException {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        // Polls up to 100 times at 20 ms each, about two seconds, idling the main looper every
        // time so that work posted from background threads runs. It stops early once n messages
        // exist, and on timeout it prints whatever is there.
        for (int tries = 0; tries < 100 && sent.size() < n; tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            sent = ShadowLog.getLogsForTag("Unity");
        }
        // Printing starts from printed, so repeated calls print only the new messages.
        for (; printed < sent.size(); printed++) {
            System.out.println("UnitySendMessage " + sent.get(printed).msg);
        }
    }
}
