/*
 * Merges the result of an attribution request into a held parameter map and reports it. On
 * success, each result entry is copied into the map, overwriting equal keys, before the map is
 * saved as JSON under the "deeplinkAttribution" preference and passed to
 * AppsFlyerLib.notifyAppOpenAttribution. On error, the unmerged map is saved and the failure
 * reported, but only when AppsFlyerLib.attributionListener is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class DeepLinkAttributionCallback
        implements AttributionTask.Callback
{
    private AppsFlyerLib lib;
    private Map<String, String> map;
    private WeakReference<Context> reference;

    DeepLinkAttributionCallback(AppsFlyerLib lib, Map<String, String> map, WeakReference<Context> reference)
    {
        this.lib = lib;
        this.map = map;
        this.reference = reference;
    }

    @Override
    public final void onError(String error)
    {
        // Without a listener an error is dropped entirely, and nothing is saved either.
        if (AppsFlyerLib.attributionListener != null)
        {
            saveDeeplinkAttribution(this.map);
            AppsFlyerLib.attributionListener.onAttributionFailure(error);
        }
    }

    @Override
    public final void onSuccess(Map<String, String> result)
    {
        // Example: map {a=1} and result {a=2, b=3} leave the map as {a=2, b=3}.
        Iterator<String> iterator = result.keySet().iterator();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            this.map.put(key, result.get(key));
        }
        saveDeeplinkAttribution(this.map);
        AppsFlyerLib.notifyAppOpenAttribution(this.map);
    }

    private void saveDeeplinkAttribution(Map<String, String> attribution)
    {
        // The context is held weakly, so once it has been collected the save is skipped silently.
        if (this.reference.get() != null)
        {
            String json = new JSONObject(attribution).toString();
            AppsFlyerLib.savePreference(this.reference.get(), "deeplinkAttribution", json);
        }
    }
}
