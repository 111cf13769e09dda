/*
 * Reads the app's manifest meta-data once, at construction, and collects every class whose
 * meta-data value equals "PandoraActivityObject", ignoring case; the meta-data key is the class
 * name. Each lifecycle method then forwards its event by reflection to a public static method of
 * the same name and parameter types on each collected class. Classes are called in the order they
 * were added. A class without a matching method, or one whose call throws, is skipped silently, so
 * the other classes still receive the event. The constructor runs init, so the list is ready
 * before any forwarder is called.
 */
package com.dormedor.pandoraunitybase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityHelper {
    protected final String TAG = "PANDORA_ACTIVITY_HELPER";
    private Activity mContext;

    /**
     * Compared with equalsIgnoreCase, so a value such as "pandoraactivityobject" also matches.
     */
    static public final String metaDataValue = "PandoraActivityObject";
    /**
     * Filled only by init, in bundle key order; calling init a second time appends each class
     * again, so it would receive every event twice.
     */
    private List<Class<?>> classList = new ArrayList<Class<?>>();

    //constructor
    public ActivityHelper(Activity context) {
        mContext = context;
        init();
    }

    public void init() {
        //AndroidManifest.xml 파일에서 meta-data 태그값을 읽어와야 하므로, ApplicationInfo 를 가져옴.
        try {
            // metaData is null when the manifest declares no meta-data tags; the keySet call below
            // then throws, and the NullPointerException handler logs it, leaving classList empty.
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            //meta-data 는 Bundle type으로 저장됨.
            Bundle bundle = appInfo.metaData;

            //classList 에 meta-data 로 명시된 key, value 값중 PandoraActivityObject 인 key 값에 대해서.... class.forName(key) 를 해서 동적 로드
            //meta-data의 key값은 패키지 클래스의 이름, value 값은 PandoraActivityObject문자열
            for (String key : bundle.keySet()) {
                // Catches failures per key, so one bad entry does not stop the remaining keys from
                // being scanned.
                try {
                    Object value = bundle.get(key);
                    // Non-string meta-data values, such as numbers or booleans, are skipped.
                    if (value instanceof String) {
                        String temp = (String) value;
                        if (temp.equalsIgnoreCase(metaDataValue)) {
                            try {
                                // The key must be a fully qualified class name; Class.forName also
                                // initializes the class, so its static initializers run here.
                                final Class<?> clsObj = Class.forName(key);
                                classList.add(clsObj);
                                mLog("classList Add " + key);
                            } catch (ClassNotFoundException addEx) {
                                // A listed class that is absent from the build is logged and left
                                // out; it receives no events.
                                mLog("Not found " + key);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (NullPointerException e) {
            mLogErr("Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            // Only the app's own package name is looked up; if that fails, the stack trace is
            // printed and no classes are registered.
            e.printStackTrace();
        }
    }

    private void mLog(String msg) {
        Log.i(TAG, msg);
    }

    private void mLogErr(String msg) {
        Log.e(TAG, msg);
    }


    //Activity Lifecycle 과 Application Lifecycle 로 구성된 Event delegation

    protected void onCreate(Bundle savedInstanceState) {
        // Each target needs a public static onCreate(Bundle). invoke with a null receiver fails
        // for instance methods, and that failure is swallowed like a missing method.
        // savedInstanceState is passed through unchanged and is null on a fresh start.
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                final Method method = cls.getMethod("onCreate", Bundle.class);
                method.invoke(null, savedInstanceState);
            } catch (Exception e) {
            }
        }
    }

    protected void onNewIntent(Intent intent) {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                final Method method = cls.getMethod("onNewIntent", Intent.class);
                method.invoke(null, intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The only forwarder that logs: once on entry and once per class, whether the call succeeds or
     * fails.
     */
    protected void onActivityResult(int request, int response, Intent data) {
        mLog("onActivityResult");
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                // The lookup uses int.class, so a target declaring Integer parameters is not
                // found. invoke boxes and unboxes the two codes.
                final Method method = cls.getMethod("onActivityResult", int.class, int.class, Intent.class);
                method.invoke(null, request, response, data);
                mLog("onActivityResult   " + request);
            } catch (Exception e) {
                mLog("onActivityResult   Exception  " + e.getMessage());
            }
        }
    }

    protected void onStart() {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                // The no-argument forwarders (start, stop, destroy, restart, pause, resume, back)
                // look up a public static method with no parameters.
                final Method method = cls.getMethod("onStart");
                method.invoke(null);
            } catch (Exception e) {
            }

        }
    }

    protected void onStop() {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                final Method method = cls.getMethod("onStop");
                method.invoke(null);
            } catch (Exception e) {
            }

        }
    }

    protected void onDestroy() {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                final Method method = cls.getMethod("onDestroy");
                method.invoke(null);
            } catch (Exception e) {
            }

        }
    }

    protected void onRestart() {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                final Method method = cls.getMethod("onRestart");
                method.invoke(null);
            } catch (Exception e) {
            }
        }
    }

    public void onPause() {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                final Method method = cls.getMethod("onPause");
                method.invoke(null);
            } catch (Exception e) {
            }

        }
    }

    public void onResume() {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                final Method method = cls.getMethod("onResume");
                method.invoke(null);
            } catch (Exception e) {
            }
        }
    }

    public void onBackPressed() {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                final Method method = cls.getMethod("onBackPressed");
                method.invoke(null);
            } catch (Exception e) {
            }
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                // The same Bundle the activity is writing to is passed on, so targets can add
                // their own entries to the saved state.
                final Method method = cls.getMethod("onSaveInstanceState", Bundle.class);
                method.invoke(null, savedInstanceState);
            } catch (Exception e) {
            }
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                final Method method = cls.getMethod("onRestoreInstanceState", Bundle.class);
                method.invoke(null, savedInstanceState);
            } catch (Exception e) {
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Iterator<Class<?>> classIterator = classList.iterator();
        while (classIterator.hasNext()) {
            final Class<?> cls = classIterator.next();
            try {
                // Targets receive the Configuration after the activity's own handling, because the
                // caller invokes super first.
                final Method method = cls.getMethod("onConfigurationChanged", Configuration.class);
                method.invoke(null, newConfig);
            } catch (Exception e) {
            }
        }
    }


}
