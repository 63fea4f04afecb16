/*
 * Builds an OpenAI ChatCompletionRequest from an AIRequest. Earlier messages keep their order, and
 * the prompt is added last as a user message. Every option is read through a null-safe call, so
 * when options is null, or a field in it is null, the matching request parameter stays null.
 */
package com.jalrivia.magic.ai.openai

import com.aallam.openai.api.chat.ChatCompletionRequest
import com.aallam.openai.api.chat.ChatMessage
import com.aallam.openai.api.core.Role
import com.aallam.openai.api.model.ModelId
import com.jalrivia.kotlin.common.toObj
import com.jalrivia.magic.ai.AIRequest

fun AIRequest.toChatCompletionRequest(): ChatCompletionRequest {
    val messages: MutableList<ChatMessage> = this.messages?.map {
        ChatMessage(
            role = Role(it.role.lowercase()),
            content = it.text
        )
    }?.toMutableList() ?: ArrayList()
    messages.add(ChatMessage(role = Role.User, content = prompt))

    return ChatCompletionRequest(
        model = ModelId(model),
        messages = messages,
        temperature = this.options?.temperature,
        topP = this.options?.topP,
        n = this.options?.n,
        stop = this.options?.stop?.toObj<List<String>>(),
        maxTokens = this.options?.maxTokens,
        presencePenalty = this.options?.presencePenalty,
        frequencyPenalty = this.options?.frequencyPenalty,
        logitBias = this.options?.logitBias?.entries?.associate { entry ->
            entry.key.toString() to entry.value.toInt()
        },
        seed = this.options?.seed
    )
}
