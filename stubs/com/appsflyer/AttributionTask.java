package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's attribution task: the callback through which it reports the
 * attribution result.
 */
public class AttributionTask {

    public interface Callback {
        void onError(String error);

        void onSuccess(Map<String, String> result);
    }
}
