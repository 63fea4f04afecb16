/*
 * Adapts an OpenAI chat completion endpoint at a configurable base URL to AIModel. generate
 * delegates to chat, so both send the same request built by toChatCompletionRequest: the history
 * followed by the prompt. The suspending client call is wrapped in runBlocking, which blocks the
 * calling thread until it returns or fails. Any exception becomes an error AIResponse.
 */
package com.jalrivia.magic.ai.openai

import com.aallam.openai.api.http.Timeout
import com.aallam.openai.client.OpenAI
import com.aallam.openai.client.OpenAIConfig
import com.aallam.openai.client.OpenAIHost
import com.jalrivia.magic.ai.AIMessage
import com.jalrivia.magic.ai.AIModel
import com.jalrivia.magic.ai.AIRequest
import com.jalrivia.magic.ai.AIResponse
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.runBlocking

class AIOpenAI(modelName: String, val token: String, val baseUrl: String = OpenAIHost.OpenAI.baseUrl) : AIModel(modelName) {
    private val config: OpenAIConfig = OpenAIConfig(
        token = token,
        timeout = Timeout(null, null, 60.toDuration(DurationUnit.SECONDS)),
        host = OpenAIHost(baseUrl = baseUrl)
    )
    private val openAI: OpenAI = OpenAI(config)

    override fun getType(): String = "openai"

    override fun generate(req: AIRequest): AIResponse {
        return this.chat(req)
    }

    override fun chat(req: AIRequest): AIResponse {
        val chatReq = req.toChatCompletionRequest()

        try {
            val resp = runBlocking { openAI.chatCompletion(chatReq) }
            // Falls back to an empty string when there is no choice or its content is null.
            val message = resp.choices.firstOrNull()?.message?.content ?: ""
            // The count is the total tokens from usage, or 0 when usage is absent. The history
            // holds one message per returned choice, not the conversation that was sent.
            return AIResponse(message, resp.usage?.totalTokens?.toLong() ?: 0, resp.choices.map { AIMessage(it.message.role.role, it.message.content ?: "") })
        } catch (e: Exception) {
            return AIResponse(error = e.toString())
        }
    }
}
