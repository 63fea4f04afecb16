/*
 * One switch case: a key, value and operator test, or the default case, plus the graph id to use.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties
data class ApixSwitchPredicate(
	val isDefault: Boolean = false,
	val key: String = "", val value: String = "",
	val operator: String = "", val thenGraphId: String = ""
)
