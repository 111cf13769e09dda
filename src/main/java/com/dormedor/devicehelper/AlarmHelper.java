/*
 * Schedules, cancels and tracks notification alarms through AlarmManager. Each alarm gets a fresh
 * negative ID from a counter in default SharedPreferences, and that ID serves as the PendingIntent
 * request code. A JSON map in the same preferences links each alarm ID to its notify ID, so alarms
 * can be cancelled singly, by notify ID or all at once. init must run before any other call, since
 * the preferences and AlarmManager fields are set only there, while intents are built with the
 * context from DeviceHelper.
 */
package com.dormedor.devicehelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmHelper {
    private static AlarmHelper _instance = null;
    public static AlarmHelper getInstance() {
        if( _instance == null ) _instance = new AlarmHelper();
        return _instance;
    }

    /**
     * Gets a context.
     *
     * @return the context
     */
    private Context getContext() {
        return DeviceHelper.getInstance().getContext();
    }

    public void init( Context context ) {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private AlarmManager alarmManager = null;
    private SharedPreferences sharedPref = null;

    /**
     * Rebuilds the alarm-ID to notify-ID map from the "alarmDatas" JSON string. An absent entry
     * reads as "{}" and gives an empty map, and on a JSON error the entries read so far are
     * returned.
     */
    private SparseIntArray loadAlarmIntentMap() {
        SparseIntArray alarmIdMap = new SparseIntArray();

        try {
            JSONObject alarmDatas = new JSONObject(sharedPref.getString("alarmDatas", "{}"));
            Iterator<String> keys = alarmDatas.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                alarmIdMap.put(Integer.parseInt(key), alarmDatas.getInt(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return alarmIdMap;
    }

    /**
     * Replaces the stored JSON with the whole map, e.g. {-2→5, -3→5} becomes {"-2":5,"-3":5};
     * apply writes it in the background.
     */
    private void saveAlarmIntentMap(SparseIntArray alarmIdMap) {

        JSONObject alarmDatas = new JSONObject();

        for( int i = 0; i < alarmIdMap.size(); i++ ) {
            try {
                Integer alarmId = alarmIdMap.keyAt(i);
                alarmDatas.put(alarmId.toString(), alarmIdMap.get(alarmId));
            } catch( Exception e ) {
            }
        }

        sharedPref.edit().putString("alarmDatas", alarmDatas.toString()).apply();
    }

    /**
     * Hands out IDs from -2 downward and wraps: stored -2 returns -2 and stores -3, and a stored
     * -10000 resets to -2. Because this method only stores values below -2, results stay in
     * -2..-9999, apart from -1 (AlarmReceiver's "no ID") and from the non-negative notify IDs that
     * DeviceHelper.cancelAlarm tells apart by sign.
     */
    private int getUniqueAlarmId() {
        int alarmId = sharedPref.getInt("nextAlarmId", -2);
        if( alarmId > 0 || alarmId <= -10000 ) {
            // 초기값으로
            alarmId = -2;
        }

        // 1감소 저장
        sharedPref.edit().putInt("nextAlarmId", alarmId - 1).apply();

        return alarmId;
    }

    /**
     * Extras carry everything NotiSender needs, since the receiver builds the notification from
     * them alone. Extras do not count when PendingIntents are matched, so the alarm ID as request
     * code keeps each one distinct. RTC_WAKEUP fires at wall-clock time now plus msec even while
     * the device sleeps.
     */
    public int setAlarm(int msec, String title, String message, String imgUrl, int notifyId, String execParam) {

        int alarmId = getUniqueAlarmId();

        Intent alarmIntent = new Intent(getContext(), AlarmReceiver.class);
        alarmIntent.putExtra("alarmId", alarmId);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("message", message);
        alarmIntent.putExtra("imgUrl", imgUrl);
        alarmIntent.putExtra("notifyId", notifyId);
        alarmIntent.putExtra("execParam", execParam);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(getContext(), alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + msec, pendingIntent);

        // map 등록
        SparseIntArray alarmIdMap = loadAlarmIntentMap();
        // Recorded after scheduling so cancelAlarmByNotifyId and clearAlarm can find the alarm
        // later.
        alarmIdMap.put(alarmId, notifyId);
        saveAlarmIntentMap(alarmIdMap);

        return alarmId;
    }

    /**
     * Rebuilds a matching PendingIntent from the request code and receiver alone, which finds the
     * one made in setAlarm. Cancelling it both unschedules the alarm and voids the PendingIntent,
     * and then the map entry is removed.
     */
    public void cancelAlarm(int alarmId) {
        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), alarmId, intent, 0);
        alarmManager.cancel(pIntent);
        pIntent.cancel();

        removeAlarmId(alarmId);
    }

    /**
     * Cancels every alarm whose notify ID matches, since several can share one. The loop walks its
     * own loaded copy, so the reload and save inside each cancelAlarm call do not shift its
     * indices.
     */
    public void cancelAlarmByNotifyId(int notifyId) {

        SparseIntArray alarmIdMap = loadAlarmIntentMap();

        for( int i = 0; i < alarmIdMap.size(); i++ ) {
            int alarmId = alarmIdMap.keyAt(i);
            if( alarmIdMap.get(alarmId) == notifyId ) {
                cancelAlarm(alarmId);
            }
        }
    }

    /**
     * Cancels every recorded alarm directly instead of through cancelAlarm, then saves an empty
     * map once. The ID counter is left unchanged.
     */
    public void clearAlarm() {

        SparseIntArray alarmIdMap = loadAlarmIntentMap();

        for( int i = 0; i < alarmIdMap.size(); i++ ) {
            int alarmId = alarmIdMap.keyAt(i);
            Intent intent = new Intent(getContext(), AlarmReceiver.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), alarmId, intent, 0);
            alarmManager.cancel(pIntent);
            pIntent.cancel();
        }

        alarmIdMap.clear();
        // map 초기화
        saveAlarmIntentMap(alarmIdMap);
    }

    /**
     * Called by AlarmReceiver after an alarm fires; an unknown ID leaves the stored map untouched.
     */
    protected void removeAlarmId(int alarmId) {
        // 기존에 있으면 삭제
        SparseIntArray alarmIdMap = loadAlarmIntentMap();
        if( alarmIdMap != null && alarmIdMap.indexOfKey(alarmId) >= 0 ) {
            // map 삭제
            alarmIdMap.delete(alarmId);

            // map 저장
            saveAlarmIntentMap(alarmIdMap);
        }
    }

}
