/*
 * Writes debug logs: general messages under one fixed tag, and key-value pairs under each
 * request's own tag.
 */
package com.ko.http.tools

import android.util.Log
import com.ko.http.request.HttpRequest

object KoHttpLog {
    private const val TAG = "KoHttp"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun printKeyValue(request: HttpRequest, key: String?, value: String) {
        Log.d(request.generateLogTag(), "$key = $value")
    }
}
