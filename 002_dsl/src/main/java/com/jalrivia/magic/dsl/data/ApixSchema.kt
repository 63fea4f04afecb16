/*
 * Holds a schema's type name, its named properties, a subtype with child properties, and a default
 * value.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties
data class ApixSchema(
    val type: String = "",
    val `properties`: Map<String, ApixProperty> = mapOf(),
    val subtype: String = "",
    val children: List<ApixProperty> = listOf(),
    val default: String = ""
)
