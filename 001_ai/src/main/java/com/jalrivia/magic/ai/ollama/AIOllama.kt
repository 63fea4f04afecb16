/*
 * Adapts an Ollama server to the AIModel interface by turning each AIRequest into a blocking
 * ollama4j call and wrapping the result in an AIResponse. Both generate and chat first convert the
 * request options with toOptions. Any exception is caught and returned as an AIResponse that holds
 * only its string form, so callers check the error field and don't need to catch. Chat sends the
 * request history with the prompt added as the final user turn, and returns the server's chat
 * history with the reply.
 */
package com.jalrivia.magic.ai.ollama

import com.jalrivia.magic.ai.AIMessage
import com.jalrivia.magic.ai.AIModel
import com.jalrivia.magic.ai.AIRequest
import com.jalrivia.magic.ai.AIResponse
import io.github.amithkoujalgi.ollama4j.core.OllamaAPI
import io.github.amithkoujalgi.ollama4j.core.models.chat.OllamaChatMessage
import io.github.amithkoujalgi.ollama4j.core.models.chat.OllamaChatMessageRole
import io.github.amithkoujalgi.ollama4j.core.models.chat.OllamaChatRequestModel

class AIOllama(modelName: String, val host: String) : AIModel(modelName) {
    /**
     * One client per instance, with a 60-second request timeout, serves both generate and chat.
     */
    private val ollama: OllamaAPI = OllamaAPI(host).apply { setRequestTimeoutSeconds(60) }

    override fun getType(): String = "ollama"

    override fun generate(req: AIRequest): AIResponse {
        val opt = req.toOptions()
        try {
            // streamed chunks are ignored, only the final result is used
            val ret = ollama.generate(req.model, req.prompt, opt) {}
            // The length field is the reply's character count, not a token count.
            return AIResponse(ret.response, ret.response.length.toLong())
        } catch (e: Exception) {
            return AIResponse(error = e.toString())
        }
    }

    override fun chat(req: AIRequest): AIResponse {
        val opt = req.toOptions()

        try {
            // Roles are uppercased to match the enum constant names, so "assistant" becomes
            // ASSISTANT; an unknown role makes valueOf throw, and that ends up as an error
            // response.
            val msg = req.messages?.map { OllamaChatMessage(OllamaChatMessageRole.valueOf(it.role.uppercase()), it.text) }?.toMutableList() ?: ArrayList()
            msg.add(OllamaChatMessage(OllamaChatMessageRole.USER, req.prompt))
            val chatReq = OllamaChatRequestModel(req.model, msg).apply {
                this.options = opt.optionsMap
                // With streaming off, the call returns one complete reply.
                this.isStream = false
            }

            val ret = ollama.chat(chatReq)
            val chatHistory = ret.chatHistory.map { AIMessage(it.role.toString(), it.content)}
            return AIResponse(ret.response, ret.response.length.toLong(), history = chatHistory)
        } catch (e: Exception) {
            return AIResponse(error = e.toString())
        }
    }
}
