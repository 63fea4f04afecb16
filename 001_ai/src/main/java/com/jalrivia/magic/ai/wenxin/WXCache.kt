/*
 * Fetches a Qianfan access token with a client-credentials POST and memoises it per key and secret
 * pair in a Guava cache holding up to five entries, each expiring a day after being written.
 */
package com.jalrivia.magic.ai.wenxin

import com.baidubce.qianfan.core.QianfanConfig
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.jalrivia.kotlin.common.HttpMethod
import com.jalrivia.kotlin.common.http
import com.jalrivia.kotlin.common.toObj
import java.util.concurrent.TimeUnit

val tokenCache: Cache<String, String> = CacheBuilder.newBuilder()
    .initialCapacity(1)
    .maximumSize(5)
    .expireAfterWrite(1, TimeUnit.DAYS)
    .build<String, String>()

fun getAccessToken(apiKey: String, secret: String): String {
    val key = "baidu_access_token:$apiKey:$secret"
    // The loader runs only on a miss; a null response parses as an empty object, giving an empty
    // token that is evicted so the next call retries.
    return tokenCache.get(key) {
        val jsonRet = (http {
            url = "${QianfanConfig.getBaseUrl()}/oauth/2.0/token?grant_type=client_credentials&client_id=$apiKey&client_secret=$secret"
            method = HttpMethod.POST
            mimeType = "application/json"
        }?: "{}")

        return@get jsonRet.toObj<Map<String, Any>>()["access_token"] as? String ?: ""
    }.also { if (it.isEmpty()) tokenCache.invalidate(key) }
}
