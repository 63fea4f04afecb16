/*
 * Pairs a response schema with a map of named cookie entries; both are empty when omitted.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties
data class ApixResponse(
    val schema: ApixSchema = ApixSchema(),
    val setCookie: Map<String, ApixSetCookie> = mapOf()
)
