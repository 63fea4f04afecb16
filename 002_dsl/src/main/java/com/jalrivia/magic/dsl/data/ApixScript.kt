/*
 * Pairs script text with its language name; both default to empty strings.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties
data class ApixScript(
    val language: String = "",
    val script: String = ""
)
