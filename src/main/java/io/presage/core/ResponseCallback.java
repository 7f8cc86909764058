/*
 * Gives the answer of an asynchronous request, on the worker thread that sent it.
 */
package io.presage.core;

/**
 * The answer to WebServices.sendRequest: the response body, or an HTTP status (-1 when no answer
 * came) and a message.
 */
public interface ResponseCallback {
    void onResponse(String response);

    void onError(int errorCode, String errorMessage);
}
