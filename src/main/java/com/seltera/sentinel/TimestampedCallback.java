/*
 * Wraps a ResultCallback2. A successful result stores SystemClock.elapsedRealtime() in
 * ActivationHelper.lastSuccessAt, and every result, success or not, is passed on to a non-null
 * delegate.
 */
package com.seltera.sentinel;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * 成功时记下时间戳，再把结果转给外层回调。
 */
class TimestampedCallback implements ResultCallback2
{

final ResultCallback2 delegate;

TimestampedCallback(ResultCallback2 delegate)
{
this.delegate = delegate;
}

    @Override
    public void onResult(boolean success, String message, JSONObject data)
    {
        if (success)
            ActivationHelper.lastSuccessAt = SystemClock.elapsedRealtime();

    // 转给外层回调
    if (delegate != null)
        delegate.onResult(success, message, data);
    }
}
