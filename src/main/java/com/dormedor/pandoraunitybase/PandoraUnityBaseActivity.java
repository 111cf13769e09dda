/*
 * Unity player activity that creates an ActivityHelper in onCreate and passes every lifecycle
 * callback on to it, so the classes listed in the manifest meta-data receive those events. Most
 * callbacks run super first and then the helper; onDestroy runs the helper first, so targets still
 * see a live activity. The latest instance and its application context are kept in package-visible
 * static fields. getAccounts returns the device's matching account names as one string.
 */
package com.dormedor.pandoraunitybase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class PandoraUnityBaseActivity extends UnityPlayerActivity {
    private static final String TAG = "Unity";
    private ActivityHelper activityHelper;

    /**
     * Overwritten each time an instance runs onCreate, so these always refer to the most recent
     * instance.
     */
    static Activity activity;
    static Context context;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Unity player is set up before the helper is built, so targets that touch the player
        // see it initialized.
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        activity = this;

        // Constructing the helper scans the manifest; the helper's onCreate then forwards this
        // same Bundle.
        activityHelper = new ActivityHelper(this);
        activityHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult()");
        // Results go only to the helper's targets.
        activityHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Targets are told before super tears the activity down.
        activityHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        activityHelper.onConfigurationChanged(newConfig);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        activityHelper.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        activityHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        activityHelper.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        activityHelper.onRestart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        activityHelper.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        activityHelper.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        activityHelper.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Joins the names of accounts whose type contains "google" (case-sensitive) with commas: for
     * accounts "a@x" and "b@y" of matching type, the result is "a@x,b@y". With no match, the
     * result is an empty string.
     */
    public String getAccounts() {
        AccountManager _accountManager = AccountManager.get(this);
        Account[] _accounts = _accountManager.getAccounts();
        String __accounts = "";
        int length = _accounts.length;
        for (int i = 0 ; i<length ; i++) {
            if (_accounts[i].type.indexOf("google") != -1) {
                // A comma is added only before the second and later names, so the result has no
                // leading comma.
                if (!__accounts.equals(""))
                    __accounts += ",";
                __accounts += _accounts[i].name;
            }
        }
        return __accounts;
    }
}
