package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * 参数数据类
 */
@JsonIgnoreProperties
data class ApixParameter(
    val name: String = "",
    val type: String = "",
    val `in`: String = "",
    val schema: ApixSchema = ApixSchema(),
    val default: String = "",
    val required: Boolean = false,
    val saveToLocal: Boolean = false,
    val savePath: String = ""
)
