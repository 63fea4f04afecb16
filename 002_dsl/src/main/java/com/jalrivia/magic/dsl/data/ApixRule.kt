package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Every field has a default, so an omitted field stays empty, and mutex stays false unless the
 * input sets it.
 */
@JsonIgnoreProperties
data class ApixRule(
    // 规则 code
    val code: String = "",
    // api 信息
    val api: ApixAPI = ApixAPI(),
    // 响应
    val responses: Map<String, ApixResponse> = mapOf(),
    // api 步骤
    val steps: List<ApixStep> = listOf(),
    // 是否互斥
    val mutex: Boolean = false,
    // 互斥 key
    val mutexKey: String = "",
    // 互斥 key 是否存储到 redis
    val mutexInRedis: Boolean = false,
    // 互斥 key 存储到 redis 的 code
    val mutexRedisCode: String = "",
)
