/*
 * Pairs a decoded thumbnail with its parsed JSON request; source is null when the request string
 * did not parse.
 */
package com.alderix.otg.ui.asyncdownloader;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class WorkerInfo {

    Bitmap bitmap;
    JSONObject source;

    public WorkerInfo(Bitmap bitmap, JSONObject source) {
        this.bitmap = bitmap;
        this.source = source;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public JSONObject getSource() {
        return source;
    }
}
