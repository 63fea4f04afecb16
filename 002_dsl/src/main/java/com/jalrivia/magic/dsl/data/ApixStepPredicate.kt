/*
 * Immutable step predicate settings: an enabled flag, a key, value and operator test with an
 * optional regex flag, and switch cases.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties
data class ApixStepPredicate(
	val enabled: Boolean = false, val type: String = "",
	val key: String = "", val value: String = "", val operator: String = "", val isRegex: Boolean = false,
	val cases: List<ApixSwitchPredicate> = listOf()
)
