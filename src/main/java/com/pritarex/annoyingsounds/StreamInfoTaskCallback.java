/*
 * Receives either a stream status lookup's result or its error text.
 */
package com.pritarex.annoyingsounds;

public interface StreamInfoTaskCallback {
    void onCompleteStreamInfo(ShoutcastStatus status);

    void onErrorStreamInfo(String message);
}
