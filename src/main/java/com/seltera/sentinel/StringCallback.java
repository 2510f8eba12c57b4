/*
 * Callback interface that receives a single String value through onText.
 */
package com.seltera.sentinel;

/** 单个字符串参数的回调。 */
public interface StringCallback {
    void onText(String text);
}
