/*
 * Sends JSON requests over HTTP with Volley and reports each outcome to an IResult callback,
 * tagged with the caller's command name so one callback can serve many requests. SendRequest joins
 * a base URL from Helpers with the given path, builds a JsonObjectRequest with JSON and
 * bearer-token headers, and adds it to a fresh request queue. The success or error listener later
 * stops that queue and calls notifySuccess, notifyNetworkError or notifyError. Successful
 * responses are also kept in a static field shared by every instance, and cancelAllRequest acts
 * only on the queue made by the latest SendRequest call.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {

    /**
     * May be null; every listener branch checks it before calling, so a null callback means
     * results are dropped.
     */
    IResult mResultCallback = null;
    Context mContext;
    RequestQueue requestQueue;
    /**
     * Static, so every ApiManager instance shares it; each successful response replaces it.
     * SendRequest returns its current value, which the request started in that same call has not
     * set yet, because responses are delivered asynchronously.
     */
    static JSONObject jsonObject = new JSONObject();

    //Constructor
    public ApiManager(IResult resultCallback, Context context) {

        mResultCallback = resultCallback;
        mContext = context;
    }

    /**
     * Leaves mContext null; SendRequest takes its own Context argument, so requests still work
     * after this constructor.
     */
    public ApiManager(IResult resultCallback) {

        mResultCallback = resultCallback;
    }

    /**
     * methodType is a Volley Request.Method value, and bodyContent may be null for requests
     * without a body; the real result reaches the caller later through mResultCallback.
     */
    public JSONObject SendRequest(final String commandName, final String path,final int methodType, final String tokenParameter,
                                  JSONObject bodyContent, Boolean isHavingToken, Context context) {

          // No separator is added; the base URL and the path are simply joined as strings.
          String url = Helpers.getBaseURL(context) + path;

        // Each call creates a new queue and overwrites this field, so cancelAllRequest only
        // reaches requests on the most recent queue. The queue is stopped once its request ends.
        final RequestQueue queue = requestQueue = Volley.newRequestQueue(context);

        try {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(methodType, url, bodyContent,

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // This call's queue carries only this one request, so stopping it here
                            // ends its dispatcher threads once the request is done.
                            queue.stop();
                            jsonObject = response;
                            try {
                                // Exceptions thrown by the callback are printed here and never
                                // propagate into Volley's delivery.
                                if (mResultCallback != null)
                                    mResultCallback.notifySuccess(response, commandName);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            queue.stop();
                            Log.i("Error data: - ", error.toString());

                            // In Volley, NoConnectionError is a subclass of NetworkError, so it
                            // must be tested before the NetworkError branch below or it would land
                            // there and get no message.
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                                // This local shadows the static field, so error payloads never
                                // replace the last stored success.
                                JSONObject jsonObject = null;
                                if (mResultCallback != null)
                                {
                                    try {
                                         jsonObject  = new JSONObject("{\"Message\":\"Cannot connect to Internet, Please check your connection!\"}");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    mResultCallback.notifyNetworkError(jsonObject, commandName);
                                }
                            } else if (error instanceof AuthFailureError) {

                                // Volley reports HTTP 401 and 403 as AuthFailureError, so a
                                // rejected or missing token ends here with a fixed message instead
                                // of the server body.
                                JSONObject jsonObject = null;
                                if (mResultCallback != null) {
                                    try {
                                        jsonObject = new JSONObject("{\"Message\":\"Authentication failed, please login with valid Email and password!\"}");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    mResultCallback.notifyNetworkError(jsonObject, commandName);
                                }

                            } else if (error instanceof ServerError) {
                                JSONObject jsonObject = null;
                                NetworkResponse networkResponse = error.networkResponse;
                                // The callback is reached only when the server sent a body; a
                                // ServerError without data produces no callback at all. A body
                                // that is not valid JSON leaves jsonObject null, and the callback
                                // then receives null.
                                if (networkResponse != null && networkResponse.data != null) {
                                    String jsonError = new String(networkResponse.data);
                                    try {
                                        jsonObject = new JSONObject(jsonError);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (mResultCallback != null)
                                        mResultCallback.notifyNetworkError(jsonObject, commandName);
                                }

                            } else if (error instanceof NetworkError) {
                                // The remaining NetworkError cases, ParseError (a response body
                                // that is not a JSON object) and any other error all pass the raw
                                // VolleyError to notifyError.
                                if (mResultCallback != null)
                                {
                                    mResultCallback.notifyError(error, commandName);
                                }
                            } else if (error instanceof ParseError) {
                                if (mResultCallback != null)
                                    mResultCallback.notifyError(error, commandName);
                            } else {

                                if (mResultCallback != null)
                                    mResultCallback.notifyError(error, commandName);
                            }
                        }
                    }

            )

            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=UTF-8");
                    // Without a token the header is still sent, holding only the text "Bearer "
                    // with nothing after it.
                    params.put("Authorization", "Bearer " + (isHavingToken ? tokenParameter : ""));
                    return params;
                }
            };
            //Retry the failed or timeout requests
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding the request starts it on Volley's threads. Under the retry policy above, a
            // timed-out attempt is retried once (DEFAULT_MAX_RETRIES is 1), and the backoff
            // multiplier of 1 doubles the timeout from 15000 to 30000 ms.
            requestQueue.add(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Precondition: SendRequest must have run first, because requestQueue is unset until then. The
     * filter accepts every request, so everything pending on that queue is cancelled, and the queue
     * is stopped.
     */
    public void cancelAllRequest() {

        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        requestQueue.stop();
    }


}
