package com.kakao.game.promo.ad;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdPaneList extends ArrayList<AdItem> {
    private static final String TAG = "AdPane";

    private JSONArray jsonArray;

    private AdPaneList(JSONArray jsonArray) {
        this.jsonArray = jsonArray;

        int length = jsonArray.length();

        for (int i = 0; i < length; i++) {
            JSONObject jsonItem = null;

            try {
                jsonItem = jsonArray.getJSONObject(i);
                AdItem item = AdItem.parse(jsonItem);

                if (item != null) {
                    add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static AdPaneList create(JSONArray jsonArray) {
        AdPaneList adPane = new AdPaneList(jsonArray);

        // Callers get either null or a list with at least one item, which buildHtml's get(0)
        // relies on.
        if (adPane.size() < 1) {
            adPane = null;
        }

        return adPane;
    }

    private JSONArray getJsonArray() {
        return jsonArray;
    }

    public void preloadAll() {
        for (AdItem item : this) {
            item.preload();
        }
    }

    public String buildHtml() {
        String html = get(0).getHtml();

        for (AdItem adItem : this) {
            for (AdFile file : adItem.files) {
                // For a file named "logo", this regex matches "${logo}"; the name is inserted into
                // the pattern without quoting.
                String regex = "\\$\\{" + file.name + "\\}";
                html = html.replaceAll(regex, "file://" + file.getPath());
            }
        }

        // A literal replace, not a regex, which inserts the whole original array, including
        // dropped elements.
        html = html.replace("${KAKAO_GMP_DATA}", getJsonArray().toString());
        return html;
    }
}
