/*
 * Single callback that receives a request's JSON result and any error together.
 */
package com.syleza.sdk;

import org.json.JSONObject;

/**
 * Answers a recommendation request: the server's result, or null and the failure.
 */
public interface Completion {
    void onComplete(JSONObject result, Exception error);
}
