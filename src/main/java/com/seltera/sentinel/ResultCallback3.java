/*
 * Has one abstract method, so any lambda taking a boolean and a String fits it.
 */
package com.seltera.sentinel;

/** 通用结果回调（成功标志 + 消息）。 */
public interface ResultCallback3 {
    void onResult(boolean ok, String message);
}
