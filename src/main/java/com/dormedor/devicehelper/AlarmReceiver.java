/*
 * Handles a fired alarm: it passes the alarm's extras to NotiSender tagged "devicealarm", then
 * drops the alarm's entry from AlarmHelper's stored map.
 */
package com.dormedor.devicehelper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotiSender.sendNotification(context, "devicealarm", intent.getExtras());

        // init runs first because the receiver may run in a fresh process where AlarmHelper's
        // preferences are unset; -1 marks a missing alarm ID.
        int alarmId = intent.getIntExtra("alarmId", -1);
        if( alarmId != -1 ) {
            // 처리 후 삭제
            AlarmHelper.getInstance().init(context);
            AlarmHelper.getInstance().removeAlarmId(alarmId);
        }
    }
}
