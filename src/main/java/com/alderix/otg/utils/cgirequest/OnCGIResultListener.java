/*
 * Receives a request's outcome: the JSON response on success, or a bare failure.
 */
package com.alderix.otg.utils.cgirequest;

import org.json.JSONObject;

public interface OnCGIResultListener {

    void onSuccess(JSONObject respond);

    void onFail();

}
