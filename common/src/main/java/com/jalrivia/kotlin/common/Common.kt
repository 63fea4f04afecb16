/*
 * Shared helpers: a global Jackson mapper, created lazily, that String.toObj uses to parse JSON
 * into a reified type, a few small string and tuple helpers, and http, which sends one request
 * without a body, configured by an HttpOption block, and turns any failure into null.
 */
package com.jalrivia.kotlin.common

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * 全局 json 映射器，可由调用方替换
 */
lateinit var objMapper: ObjectMapper

/**
 * Builds the default mapper only when none has been assigned, so a mapper the caller sets first is
 * kept; the default ignores unknown JSON properties instead of failing.
 */
fun checkObjMapper() {
    if (!::objMapper.isInitialized) {
        objMapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}

inline fun <reified T> String.toObj(): T {
    checkObjMapper()
    // The anonymous TypeReference keeps T's generic arguments, so a target such as List<Foo>
    // yields Foo items rather than plain maps.
    return objMapper.readValue(this, object : TypeReference<T>() {})
}

/**
 * value() runs exactly once, even when tag does not occur, and its result replaces every
 * occurrence.
 */
fun String.replaceTag(tag: String, value: () -> String): String = this.replace(tag, value())

// "string" -> "String"
fun toTitleUpperCase(s: String): String = s.replaceFirstChar { it.uppercaseChar() }

fun <A, B> join(a: A, b: B): Pair<A, B> = Pair(a, b)

fun <A, B, C> join(p: Pair<A, B>, c: C): Triple<A, B, C> = Triple(p.first, p.second, c)

enum class HttpMethod { GET, POST, PUT, DELETE }

class HttpOption {
    var url: String = ""
    var method: HttpMethod = HttpMethod.GET
    var mimeType: String = ""
}

/**
 * 发起 http 请求，返回响应内容，请求失败时返回 null
 */
fun http(init: HttpOption.() -> Unit): String? {
    val opt = HttpOption().apply(init)
    return try {
        // Every method is sent without a body, and an invalid URL throws here, which the catch
        // below turns into null.
        val builder = HttpRequest.newBuilder(URI(opt.url)).method(opt.method.name, HttpRequest.BodyPublishers.noBody())
        if (opt.mimeType != "") builder.header("Content-Type", opt.mimeType)
        val resp = HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString())
        // A non-2xx status gives null, as an exception does, so callers cannot tell an HTTP error
        // from a connection failure.
        if (resp.statusCode() in 200..299) resp.body() else null
    } catch (e: Exception) {
        null
    }
}
