/*
 * Result of a model call; a failure is reported through the error text.
 */
package com.jalrivia.magic.ai

data class AIResponse(
    val text: String = "",
    val token: Long = 0L,
    val choices: List<AIMessage> = emptyList(),
    val history: List<AIMessage>? = null,
    val error: String = "",
)
