/*
 * Pairs an app code with a boolean status, both defaulting to empty or false.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties
data class TracePlugin(
	val appCode: String = "",
	val status: Boolean = false
)
