/*
 * Receives the result of Util.testConnection's probes: connected or failed.
 */
package me.gall.totalpay.android;

public interface NetworkCallback {
    void onConnected();

    void onConnectionFailed();

    void cancel();
}
