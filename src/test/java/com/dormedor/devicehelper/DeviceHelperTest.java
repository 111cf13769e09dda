/*
 * Exercises the DeviceHelper singleton under Robolectric. Each test starts from a launched game
 * activity and an initUnity call, then checks alarms, push registration, device info and clipboard
 * through the Android shadows. Alarms are checked in two places: the shadow AlarmManager and the
 * "alarmDatas" preference, which holds "{}" once no alarm is pending. Alarm ids run from -2
 * downward (-2, -3, -4) and wrap back to -2 after -9999. Play services are absent unless a test
 * calls installPlayServices, and that changes what initGCM and getDeviceInfo return.
 */
package com.dormedor.devicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dormedor.pandoraunitybase.PandoraUnityBaseActivity;
import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    private Application app;
    private DeviceHelper helper;
    private SharedPreferences prefs;

    @Before
    public void launchGame() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Preset to true so that the later check that it reads false proves initUnity overwrote it
        // from the manifest meta-data.
        prefs.edit().putBoolean("fg_show_gcm", true).commit();
        // The game activity is built before initUnity so the helper has a running activity to work
        // with.
        Robolectric.buildActivity(PandoraUnityBaseActivity.class).setup();
        helper = DeviceHelper.getInstance();
        helper.initUnity();
    }

    /**
     * Adding a package with the Play services name is enough for the helper's availability checks
     * in these tests. Without it initGCM fails and no AdvertisingId is reported.
     */
    static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void initCopiesForegroundFlagsFromMetaData() {
        assertTrue(prefs.getBoolean("fg_show_alarm", false));
        assertFalse(prefs.getBoolean("fg_show_gcm", true));
    }

    @Test
    public void initCocos2dxUsesTheCocosActivity() {
        // The Unity activity is cleared and every preference is wiped. The flag, the alarm id and
        // the clipboard can then only come from the Cocos2dx activity.
        UnityPlayer.currentActivity = null;
        prefs.edit().clear().commit();
        Cocos2dxActivity cocos = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();

        helper.initCocos2dx();

        assertTrue(prefs.getBoolean("fg_show_alarm", false));
        // -2 is the first id of a fresh sequence, because clearing the preferences also dropped
        // "nextAlarmId".
        assertEquals(-2, helper.setAlarm(1000, "t", "m", null, 1, null));
        helper.setClipboardData("from cocos", null);
        assertEquals("from cocos", ((ClipboardManager) cocos.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void dueAlarmShowsItsNotificationWhichOpensTheGameWithExecParam() throws Exception {
        int alarmId = helper.setAlarm(60000, "Energy", "Your energy is full", null, 7, "from=alarm");
        assertEquals(-2, alarmId);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A 60000 ms delay must land at least 50 s ahead, which leaves 10 s of slack for the test
        // itself.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50000);

        // Firing the PendingIntent by hand stands in for the alarm going off. Idling the main
        // looper then runs the receiver that posts notification 7.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(7);
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once the notification is shown, the alarm no longer appears in the stored alarm data.
        assertEquals("{}", prefs.getString("alarmDatas", null));

        // Opening the notification's intent relaunches the game, which hands the exec param to the
        // helper. It is returned once and then cleared, so the second read is null.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(PandoraUnityBaseActivity.class, open).setup();
        assertEquals("from=alarm", helper.getExecParam());
        assertNull(helper.getExecParam());
    }

    @Test
    public void alarmsCancelByAlarmIdByNotifyIdOrAll() {
        int first = helper.setAlarm(1000, "a", "a", null, 1, null);
        int second = helper.setAlarm(1000, "b", "b", null, 2, null);
        int third = helper.setAlarm(1000, "c", "c", null, 2, null);
        // Ids count down with each call: first is -2, second is -3 and third is -4, as checked at
        // the end.
        assertEquals(-3, second);
        assertEquals(3, alarms().getScheduledAlarms().size());

        // -1 matches no alarm. -2 (first) cancels one alarm by its id. 2 is a notify id and
        // cancels both alarms posted under it.
        helper.cancelAlarm(-1);
        assertEquals(3, alarms().getScheduledAlarms().size());
        helper.cancelAlarm(first);
        assertEquals(2, alarms().getScheduledAlarms().size());
        helper.cancelAlarm(2);
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals("{}", prefs.getString("alarmDatas", null));

        helper.setAlarm(1000, "d", "d", null, 3, null);
        helper.setAlarm(1000, "e", "e", null, 4, null);
        helper.clearAlarm();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals("{}", prefs.getString("alarmDatas", null));
        assertEquals(-4, third);
    }

    @Test
    public void alarmIdsWrapBackToMinusTwo() {
        // Starting at -9999, that id is still used and the next one wraps to -2.
        prefs.edit().putInt("nextAlarmId", -9999).commit();
        assertEquals(-9999, helper.setAlarm(1000, "a", "a", null, 1, null));
        assertEquals(-2, helper.setAlarm(1000, "b", "b", null, 1, null));
    }

    @Test
    public void initGcmRegistersWithPlayServices() {
        installPlayServices();

        assertTrue(helper.initGCM());

        String token = helper.getGCMToken();
        assertNotNull(token);
        // Registration subscribes the token to "/topics/global". The GCM library records this in
        // its own preferences under "topics:" plus the token.
        assertTrue(app.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE)
                .getStringSet("topics:" + token, null).contains("/topics/global"));
    }

    @Test
    public void initGcmWithoutPlayServicesShowsTheErrorDialog() {
        assertFalse(helper.initGCM());
        // Without Play services initGCM returns false and leaves the error dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void initGcmWithoutIdPrefixRegistersNothing() throws Exception {
        installPlayServices();
        // Replacing the sender id meta-data with a bare digit string makes initGCM return false
        // and store no instance id.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.dormedor.devicehelper.senderid", "123456789012");

        assertFalse(helper.initGCM());
        assertTrue(app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void deviceInfoCarriesTheAdvertisingIdWhenPlayServicesAreThere() throws Exception {
        JSONObject info = new JSONObject(helper.getDeviceInfo());
        // Model, version, language and country are present either way. AdvertisingId appears only
        // once Play services are installed, and two reads give the same id.
        for (String key : new String[]{"Model", "AndroidVersion", "Language", "Country"}) {
            assertTrue(key, info.has(key));
        }
        assertFalse(info.has("AdvertisingId"));

        installPlayServices();
        String id = new JSONObject(helper.getDeviceInfo()).getString("AdvertisingId");
        assertEquals(id, new JSONObject(helper.getDeviceInfo()).getString("AdvertisingId"));
    }

    @Test
    public void clipboardGetsTheTextAndAToastOnlyWithAMessage() {
        // An empty message shows no toast. A non-empty one becomes the toast text, and the
        // clipboard holds the copied text.
        helper.setClipboardData("code-123", "");
        assertEquals(0, ShadowToast.shownToastCount());

        helper.setClipboardData("code-456", "Copied");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }
}
