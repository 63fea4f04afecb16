/*
 * Describes one HTTP endpoint: its address parts, method, parameters, and whether login or key
 * authentication is required.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Every field has a default, so a no-argument constructor exists.
 */
@JsonIgnoreProperties
data class ApixAPI(
    val path: String = "",
    val protocol: String = "",
    val method: String = "",
    val domain: String = "",
    val parameters: List<ApixParameter> = emptyList(),
    val requireLogin: Boolean = false,
    val requireKeyAuth: Boolean = false,
)
