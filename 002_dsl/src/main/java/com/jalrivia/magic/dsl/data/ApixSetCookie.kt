/*
 * Names a cookie and its default value, both empty unless given.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties
data class ApixSetCookie(
    val name: String = "",
    val default: String = ""
)
