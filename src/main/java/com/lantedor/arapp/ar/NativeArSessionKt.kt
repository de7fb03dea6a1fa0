@file:JvmName("NativeArSessionKt")

package com.lantedor.arapp.ar

import org.json.JSONObject

internal fun JSONObject.optNullableDouble(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    val value = optDouble(key)
    return value.takeIf { it.isFinite() }
}

internal fun JSONObject.optNullableUrl(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = optString(key).trim()
    return value.takeIf { it.isNotBlank() && it != "null" }
}

internal fun JSONObject.optAssetValue(key: String, fallback: String): String {
    val value = optString(key, fallback).trim().lowercase()
    return value.takeIf { it.matches(Regex("[a-z0-9][a-z0-9_-]{0,63}")) } ?: fallback
}
