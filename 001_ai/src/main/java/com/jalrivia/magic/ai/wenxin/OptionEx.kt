/*
 * Converts an AIRequest into Qianfan requests: the chat form copies history with lower-cased roles
 * and appends the prompt as a final user message, while the completion form carries only the
 * prompt.
 */
package com.jalrivia.magic.ai.wenxin

import com.baidubce.qianfan.model.chat.ChatRequest
import com.baidubce.qianfan.model.chat.Message
import com.baidubce.qianfan.model.completion.CompletionRequest
import com.jalrivia.magic.ai.AIRequest
import java.util.Locale

fun AIRequest.toChatRequest(): ChatRequest{
    val req = ChatRequest()

    // A null history yields an empty list, so chat always sends at least the prompt.
    val msg: MutableList<Message> = messages?.run {
        this.map { el -> Message().also {
            it.role = el.role.lowercase(Locale.ROOT)
            it.content = el.text
        } }.toMutableList()
    } ?: mutableListOf()
    msg.add(Message().also {
        it.role = "user"
        it.content = prompt
    })
    req.messages = msg
    // Every chat request keeps search on and citations off, whether or not options are given.
    req.disableSearch = false
    req.enableCitation = false
    options?.run {
        req.temperature = this.temperature
        req.topP = this.topP
        // presencePenalty feeds Qianfan's penaltyScore, and the single stop string is wrapped in a
        // one-item list.
        req.penaltyScore = this.presencePenalty
        req.stop = listOf(this.stop)
    }

    return req
}

fun AIRequest.toCompletionRequest(): CompletionRequest {
    val req = CompletionRequest()
    req.prompt = this.prompt

    options?.run {
        req.temperature = this.temperature
        req.topP = this.topP
        // Unlike chat, the completion request also receives topK.
        req.topK = this.topK
        req.penaltyScore = this.presencePenalty
        req.stop = listOf(this.stop)
    }
    return req
}
