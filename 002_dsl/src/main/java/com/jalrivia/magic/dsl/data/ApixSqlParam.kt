/*
 * Names one SQL parameter and its type, both empty strings by default.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties
data class ApixSqlParam(
    // 参数名称
    val name: String = "",
    // 参数类型
    val type: String = "",
)
