/*
 * Told whether a remote track's address answered, or why it did not.
 */
package com.pritarex.annoyingsounds;

public interface UrlInfoTaskCallback {
    void onCompleteUrlInfo();

    void onErrorUrlInfo(String message);
}
