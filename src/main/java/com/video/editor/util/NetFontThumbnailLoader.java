/*
 * One pass builds a NetFont for each array item. Any JSONException, whether from the array or from
 * one item, ends the whole parse.
 */
package com.video.editor.util;

import com.video.editor.bean.NetFont;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the net font list: a JSON array of {"name", "url", "previewUrl"}; the addresses as
 * HttpUtil resolves them, so the previews load from the server in use.
 */
public class NetFontThumbnailLoader {

    /** The fonts of the list, in its order; null if the text is no font list. */
    public static List<NetFont> parseNetFonts(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<NetFont> fonts = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                NetFont font = new NetFont();
                // getString throws when a key is missing, so one incomplete item makes the whole
                // result null.
                font.name = item.getString("name");
                font.url = HttpUtil.resolve(item.getString("url"));
                font.previewUrl = HttpUtil.resolve(item.getString("previewUrl"));
                fonts.add(font);
            }
            // An empty array gives an empty list, not null.
            return fonts;
        } catch (JSONException e) {
            return null;
        }
    }
}
