/*
 * Gives String helpers for names, JSON checks and dates. parseName removes every WHITE_CHARS
 * entry, then turns '-' into '_', so "user-id/{x}" becomes "user_idx". The JSON checks report
 * whether toObj can parse the text as a list or as a map. toDate parses "yyyy-MM-dd HH:mm:ss" into
 * epoch milliseconds and returns null on failure.
 */
package com.jalrivia.magic.dsl.util

import com.jalrivia.kotlin.common.toObj
import java.text.SimpleDateFormat

val WHITE_CHARS = arrayOf("/", "{", "}", "&", "#", "%", "(", ")", "|", "~", "^", ":", ";", "*", "?", "+", ",", ".")

fun String.parseName(): String {
    var tmp = this
    WHITE_CHARS.forEach { tmp = tmp.replace(it, "", false) }
    return tmp.replace("-", "_", false)
}

fun String.isJsonArray(): Boolean {
    return try {
        this.toObj<List<Any>>()
        true
    } catch (e: Exception) {
        false
    }
}

fun String.isJsonObject(): Boolean {
    return try {
        this.toObj<Map<String, Any>>()
        true
    } catch (e: Exception) {
        false
    }
}

private val _sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

/**
 * The format sets no zone, so the text is read in the JVM default time zone.
 */
fun String.toDate(): Long? {
    return try {
        _sdf.parse(this).time
    } catch (e: Exception) {
        null
    }
}
