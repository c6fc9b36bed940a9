/*
 * Receives the outcome of initialisation: a success flag, a numeric code and a message.
 */
package com.abc.def.ghi;

public interface InitListener {
    void onInitResult(boolean result, int code, String msg);
}
