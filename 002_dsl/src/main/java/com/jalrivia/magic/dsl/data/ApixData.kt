/*
 * Pairs one rule, built by default with ApixRule(), with an optional trace plugin that stays null
 * when absent.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties
data class ApixData(
    val rule: ApixRule = ApixRule(),
    val tracePlugin: TracePlugin? = null,
)
