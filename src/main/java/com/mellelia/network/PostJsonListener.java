/*
 * Receives one POST outcome; errorMessage holds the HTTP status or the ERROR_CODE number.
 */
package com.mellelia.network;

public interface PostJsonListener {
    void postJsonCallback(String taskId, int statusCode, PostJson.ResultData resultData, boolean isTimeout, boolean isNetworkError, String errorMessage);
}
