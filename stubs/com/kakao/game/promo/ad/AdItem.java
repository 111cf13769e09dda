package com.kakao.game.promo.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the promo SDK's ad item: its HTML, and the files ({"name", "url"}) that the HTML
 * names as ${name}. An item without HTML can't be shown.
 */
public class AdItem {
    private final String html;
    public final ArrayList<AdFile> files = new ArrayList<AdFile>();

    private AdItem(String html) {
        this.html = html;
    }

    public static AdItem parse(JSONObject json) throws JSONException {
        String html = json.optString("html");
        if (html.isEmpty()) {
            return null;
        }
        AdItem item = new AdItem(html);
        JSONArray files = json.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            item.files.add(new AdFile(file.getString("name"), file.getString("url")));
        }
        return item;
    }

    public String getHtml() {
        return html;
    }

    /** Downloads each file under the app's temporary folder, so that its path is local. */
    public void preload() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "promo");
        for (AdFile file : files) {
            file.download(dir);
        }
    }
}
