/*
 * Request and response shapes exchanged with model backends that generate text.
 */
package com.jalrivia.magic.ai

data class AIRequest(
    val model: String = "",
    val prompt: String = "",
    val hasSuffix: Boolean = false,
    val suffix: String = "",
    val messages: List<AIMessage>? = null,
    val options: AIOptions? = null
)
