/*
 * Receives either an error text through onError or a result text through onSuccess.
 */
package app.scan;

public interface ResultCallback {
    void onError(String error);
    void onSuccess(String result);
}
