/*
 * Callback that receives a response string, optionally with a function name.
 */
package uk.co.norbenex.me_at.interfaces;

public interface BasicCallbackInterface {
    void onCallback(String response);
    void onCallback(String functionName, String response);
}
