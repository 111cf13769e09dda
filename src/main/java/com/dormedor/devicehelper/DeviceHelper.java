/*
 * Serves as the single entry point a game engine calls into on Android. initUnity or initCocos2dx
 * finds the host activity by reflection and hands it to init. init copies into default
 * SharedPreferences the manifest flags that decide whether alarms and push messages show while the
 * app is in front, where NotiSender reads them, and sets up AlarmHelper. initGCM reads a sender ID
 * from manifest metadata, checks Play services, fetches a token and subscribes it to topics. The
 * remaining methods delegate alarms to AlarmHelper or expose launch parameters, device details and
 * the clipboard, each resolving the activity anew through getActivity.
 */
package com.dormedor.devicehelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceHelper {
    final String version = "0.7";

    private static DeviceHelper _instance = null;

    protected String TAG = "DeviceHelper";

    /**
     * Null until registGCM fetches a token; getGCMToken returns it as is.
     */
    private String _GcmToken;

    /**
     * Activity given to init; getActivity uses it only when UnityPlayer yields none.
     */
    private Activity _activity;

    public DeviceHelper() {
    }



    public static DeviceHelper getInstance() {
        if( _instance == null )
            _instance = new DeviceHelper();

        return _instance;
    }

    /**
     * Reads the current activity from UnityPlayer by reflection. Falls back to the activity given
     * to init when no Unity activity is found.
     */
    private Activity getActivity() {
        Activity activity = null;
        try {
            Class<?> _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivity = _unityPlayerClass.getField("currentActivity");
            activity = (Activity) currentActivity.get(_unityPlayerClass);
        } catch( Exception e ) {
            Log.i(TAG, "initUnity Error : " + e.getMessage());
        }

        return activity != null ? activity : _activity;
    }

    /**
     * Depends on getActivity, so it throws NullPointerException when no activity can be found.
     */
    protected Context getContext() {

        return getActivity().getApplicationContext();
    }

    /**
     * Keeps the activity, which getActivity falls back to when no Unity activity is found.
     */
    public void init( Activity activity) {
        // Stored before the getContext calls below so that, outside Unity, they resolve through
        // this activity.
        _activity = activity;
        // DevicHelper에서 사용되는 플래그 값 설정
        try {
            // Metadata 값을 얻어와 알림 표시 플래그 값을 가져온다.
            ApplicationInfo ai = getContext().getPackageManager()
                    .getApplicationInfo( getContext().getPackageName(), PackageManager.GET_META_DATA);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getContext() );
            // Each flag is false when its metadata key is absent, so by default alarms and push
            // messages are not shown while the app is in the foreground.
            sharedPref.edit().putBoolean("fg_show_alarm", ai.metaData.getBoolean("com.dormedor.devicehelper.fg_show_alarm", false)).apply();
            sharedPref.edit().putBoolean("fg_show_gcm", ai.metaData.getBoolean("com.dormedor.devicehelper.fg_show_gcm", false)).apply();

        } catch( PackageManager.NameNotFoundException e ) {
        }

        // AlarmHelper needs its own init before any alarm call, so it is tied to this setup step.
        AlarmHelper.getInstance().init(getContext());
    }

    /**
     * On reflection failure it logs and returns without calling init, which leaves the helper
     * unset.
     */
    public void initUnity() {
        Activity activity = null;
        try {
            Class<?> _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivity = _unityPlayerClass.getField("currentActivity");
            activity = (Activity) currentActivity.get(_unityPlayerClass);
        } catch( Exception e ) {
            Log.i(TAG, "initUnity Error : " + e.getMessage());
            return;
        }

        init(activity);
    }

    public void initCocos2dx() {
        Log.i(TAG, "initCocos2dx");

        Activity activity = null;
        try {
            Class<?> cocosActivity = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            // invoke(null) calls getContext as a static method, and the result is cast to
            // Activity; a failure in either step is caught and ends setup.
            Method getContext = cocosActivity.getMethod("getContext");
            activity = (Activity)getContext.invoke(null);
        } catch( Exception e ) {
            Log.i(TAG, "initCocos2dx Error : " + e.getMessage());
            return;
        }

        init(activity);
    }

    /**
     * Returns true only when registration completes. Example: metadata "ID:123" or "id:123" gives
     * sender ID "123", while a value without the prefix leaves senderId null and skips
     * registration.
     */
    public boolean initGCM() {

        boolean registed = false;
        String senderId = null;

        try {
            ApplicationInfo ai = getContext().getPackageManager()
                    .getApplicationInfo( getContext().getPackageName(), PackageManager.GET_META_DATA);

            if( ai != null ) {
                senderId = ai.metaData.getString("com.dormedor.devicehelper.senderid");

                // "ID:" 접두어를 떼어낸 값을 SENDER ID로 사용
                if( senderId != null && senderId.toUpperCase(Locale.US).startsWith("ID:") ) {
                    senderId = senderId.substring(3);
                } else {
                    senderId = null;
                }
            }

        } catch( PackageManager.NameNotFoundException e ) {
            Log.i(TAG, "Can't find GCM SENDER ID");
            return registed;
        }


        // checkPlayServices runs only when there is a sender ID, so a missing ID never raises the
        // Play services dialog.
        if( senderId != null && checkPlayServices() ) {
            registed = registGCM(senderId);
        } else {
            Log.i(TAG, "Can't Enable PlayService");
        }

        return registed;
    }

    /**
     * The token is stored before subscribing, so if subscribeTopics throws, getGCMToken still
     * returns the new token while this method returns false.
     */
    private boolean registGCM( String senderId ) {

        boolean bSuccess = false;

        try {
            InstanceID instanceID = InstanceID.getInstance(getContext());
            _GcmToken = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            subscribeTopics(_GcmToken);

            bSuccess = true;

        } catch (Exception e) {
            Log.i(TAG, "Failed to complete token refresh", e);
        }

        return bSuccess;
    }

    public String getGCMToken() {
        return _GcmToken;
    }

    private static final String[] TOPICS = {"global"};
    /**
     * Each topic becomes "/topics/<name>", here only "/topics/global"; an IOException ends the
     * loop and reaches registGCM's catch.
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(getActivity());
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    /**
     * Any status other than SUCCESS returns false. For user-resolvable statuses a dialog is also
     * posted to the UI thread, and this method returns without waiting for it.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                showErrorDialog(result);
            }
            return false;
        }
        return true;
    }
    // 예외상황에 대해서 대화상자를 보여주고 팝업 처리를 한다.
    private void showErrorDialog(int errorCode) {
        final int error = errorCode;
        // Posted to the UI thread because dialogs must be shown there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                Dialog errorDialog = googleAPI.getErrorDialog(
                        getActivity(), error, PLAY_SERVICES_RESOLUTION_REQUEST);
                errorDialog.show();
            }
        });
    }
    /**
     * Request code given to getErrorDialog; the activity gets it back in onActivityResult once the
     * user leaves the resolution screen.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Returns the new alarm ID, normally -2 or lower, for later use with cancelAlarm.
     */
    public int setAlarm(int msec, String title, String message, String imgUrl, int notifyId, String execParam) {
        return AlarmHelper.getInstance().setAlarm(msec, title, message, imgUrl, notifyId, execParam);
    }

    /**
     * Tells the two ID kinds apart by sign: 0 or more is a notify ID and cancels every alarm
     * carrying it, while -2 or lower is a single alarm ID from setAlarm. Example: 5 cancels all
     * alarms with notify ID 5, -7 cancels alarm -7, and -1 does nothing.
     */
    public void cancelAlarm(int alarmId) {
        if( alarmId >= 0 )
            AlarmHelper.getInstance().cancelAlarmByNotifyId(alarmId);
        else if( alarmId < -1 )
            AlarmHelper.getInstance().cancelAlarm(alarmId);
    }

    public void clearAlarm() {
        AlarmHelper.getInstance().clearAlarm();
    }

    /**
     * Returns the query of the launch intent's data URI. NotiSender puts execParam there as "?" +
     * execParam, so tapping a notification whose execParam is "stage=3" makes this return
     * "stage=3".
     */
    public String getExecParam() {
        Intent intent = getActivity().getIntent();

        String execParam = null;
        Uri data = intent.getData();
        if( data != null && data.getQuery() != null ) {
            execParam = data.getQuery().toString();

            // 시간이 지나고 getExecParam()을 다시 호출 할 때 null이 되지 않는다.
            // 이전 값을 지워주어야 문제가 생기지 않는다.
            intent.setData(null);
        }

        return execParam;
    }

    /**
     * Returns a JSON object holding the model, Android release, default locale language and
     * country, and the advertising ID. getAdvertisingIdInfo blocks and must not be called on the
     * main thread, so the same holds for this method.
     */
    public String getDeviceInfo() {
        Map<String, String> deviceInfoMap = new HashMap<String, String>();

        deviceInfoMap.put("Model", Build.MODEL);
        deviceInfoMap.put("AndroidVersion", Build.VERSION.RELEASE);
        deviceInfoMap.put("Language", Locale.getDefault().getLanguage());
        deviceInfoMap.put("Country", Locale.getDefault().getCountry());
        String adId = getAdvertisingId();
        deviceInfoMap.put("AdvertisingId", adId);

        Gson _json = new Gson();
        return _json.toJson(deviceInfoMap);
    }

    /**
     * Each checked exception leaves idInfo null, and the NullPointerException catch then turns
     * that into a null result, so in these cases callers get null rather than an exception.
     */
    private String getAdvertisingId() {

        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage());
        }

        String advertId = null;
        try{
            advertId = idInfo.getId();
        }catch(NullPointerException e){
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage());
        }

        return advertId;
    }

    /**
     * The clip is plain text with the description "label". The toast shows only for a non-empty
     * completeMsg, so passing null or "" copies silently.
     */
    public void setClipboardData( final String data, final String completeMsg ) {

        // UI 쓰레드에서 클립보드 설정
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", data);
                clipboard.setPrimaryClip(clip);
                if( completeMsg != null && !completeMsg.isEmpty() )
                    Toast.makeText(getActivity(), completeMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
