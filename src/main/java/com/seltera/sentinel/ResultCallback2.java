/*
 * Callback receiving a found flag, a who string and a partner JSON object.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

public interface ResultCallback2 {
    void onResult(boolean found, String who, JSONObject partner);
}
