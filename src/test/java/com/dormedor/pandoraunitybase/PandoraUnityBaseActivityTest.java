/*
 * Checks that PandoraUnityBaseActivity forwards its lifecycle to plug-in classes listed in the
 * app's meta-data, and that getAccounts joins Google account names. A plug-in is registered by a
 * meta-data entry whose key is its class name and whose value is "PandoraActivityObject". The
 * activity then calls the matching static methods, and RecordingPlugin records each call in order.
 */
package com.dormedor.pandoraunitybase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PandoraUnityBaseActivityTest {

    /** A plug-in as the game names it in meta-data: static lifecycle methods. */
    public static class RecordingPlugin {
        /**
         * Static and shared across the test run, so the test clears it before building the
         * activity.
         */
        static final List<String> events = new ArrayList<String>();
        public static void onCreate(Bundle b) { events.add("create"); }
        public static void onStart() { events.add("start"); }
        public static void onResume() { events.add("resume"); }
        public static void onPause() { events.add("pause"); }
        public static void onStop() { events.add("stop"); }
        public static void onRestart() { events.add("restart"); }
        public static void onDestroy() { events.add("destroy"); }
        public static void onNewIntent(Intent i) { events.add("newIntent"); }
        /**
         * Records the request and result codes, so the order check also proves the values are
         * passed through.
         */
        public static void onActivityResult(int req, int res, Intent data) { events.add("result " + req + " " + res); }
        public static void onBackPressed() { events.add("back"); }
        public static void onSaveInstanceState(Bundle b) { events.add("save"); }
        public static void onRestoreInstanceState(Bundle b) { events.add("restore"); }
        public static void onConfigurationChanged(Configuration c) { events.add("config"); }
    }

    @Test
    public void forwardsEveryLifecycleEventToPluginsNamedInMetaData() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Bundle metaData = shadowOf(pm).getInternalMutablePackageInfo("com.dormedor.arena").applicationInfo.metaData;
        metaData.putString(RecordingPlugin.class.getName(), "PandoraActivityObject");
        // A class that cannot be loaded must be skipped without breaking the other plug-in's
        // calls.
        metaData.putString("com.example.MissingPlugin", "PandoraActivityObject");
        RecordingPlugin.events.clear();

        ActivityController<PandoraUnityBaseActivity> controller = Robolectric.buildActivity(PandoraUnityBaseActivity.class).setup();
        PandoraUnityBaseActivity activity = controller.get();
        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 5);
        // RESULT_OK is -1, hence "result 5 -1" in the expected list.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        controller.newIntent(new Intent());
        activity.onBackPressed();
        Bundle state = new Bundle();
        controller.saveInstanceState(state).restoreInstanceState(state);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Flips the orientation whatever it was, so the change is real and reaches
        // onConfigurationChanged.
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        controller.pause().stop().restart().destroy();

        // "restart" is followed by "start" because Android calls onStart again after onRestart.
        assertEquals(Arrays.asList("create", "start", "resume", "result 5 -1", "newIntent", "back",
                "save", "restore", "config", "pause", "stop", "restart", "start", "destroy"), RecordingPlugin.events);
    }

    @Test
    public void getAccountsJoinsGoogleAccountsOnly() {
        PandoraUnityBaseActivity activity = Robolectric.buildActivity(PandoraUnityBaseActivity.class).setup().get();
        ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
        // With no accounts the result is the empty string. Otherwise only "com.google" accounts
        // are included, in the order added and joined with commas.
        assertEquals("", activity.getAccounts());

        accounts.addAccount(new Account("one@gmail.com", "com.google"));
        accounts.addAccount(new Account("player", "com.example.other"));
        accounts.addAccount(new Account("two@gmail.com", "com.google"));

        assertEquals("one@gmail.com,two@gmail.com", activity.getAccounts());
    }
}
