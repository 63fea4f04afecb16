/*
 * Subclasses take an AIRequest and return an AIResponse through generate or chat, and report a
 * type string.
 */
package com.jalrivia.magic.ai

abstract class AIModel(val modelName: String) {
    abstract fun generate(req: AIRequest): AIResponse
    abstract fun chat(req: AIRequest): AIResponse
    abstract fun getType(): String
}
