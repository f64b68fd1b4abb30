/*
 * Receives request outcomes: JSON on success or on a network error, otherwise a VolleyError, each
 * with a TAG.
 */
package com.jalravia.trackerpromobile.Mobile;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface IResult {
    void notifySuccess(JSONObject data, String TAG);
    void notifyNetworkError(JSONObject data, String TAG);
    void notifyError(VolleyError error, String TAG);
}
