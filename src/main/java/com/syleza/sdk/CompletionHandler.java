/*
 * Two-callback contract that splits a request's outcome into a JSON success or a failure.
 */
package com.syleza.sdk;

import org.json.JSONObject;

/**
 * Answers a recommendation request with the server's result or the failure.
 */
public interface CompletionHandler {
    void onSuccess(JSONObject result);

    void onFailure(Exception error);
}
