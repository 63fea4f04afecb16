/*
 * Builds a DashScope GenerationParam from an AIRequest, sending history with lower-cased roles,
 * then the prompt as the last user message, with search enabled and message-format results.
 */
package com.jalrivia.magic.ai.tongyi

import com.alibaba.dashscope.aigc.generation.GenerationParam
import com.alibaba.dashscope.common.Message
import com.alibaba.dashscope.common.Role
import com.jalrivia.magic.ai.AIRequest
import java.util.Locale

fun AIRequest.toGenerationParamRequest(apiKey: String): GenerationParam {
    // A null history starts an empty list, so a prompt-only request still sends exactly one user
    // message.
    val msg: MutableList<Message> = messages?.run {
        this.map { Message.builder().role(it.role.lowercase(Locale.ROOT)).content(it.text).build() }.toMutableList()
    } ?: mutableListOf()

    msg.add(Message.builder().role(Role.USER.value).content(prompt).build())

    val builder = GenerationParam.builder()
        .apiKey(apiKey)
        .model(model)
        .messages(msg)
        .enableSearch(true)
        .resultFormat(GenerationParam.ResultFormat.MESSAGE)

    // Sampling fields are set only when options exist; otherwise the service defaults apply.
    options?.run {
        builder
            .temperature(this.temperature.toFloat())
            .repetitionPenalty(this.repeatPenalty.toFloat())
            .seed(this.seed)
            .stopString(this.stop)
            .topK(this.topK)
            .topP(this.topP)
    }
    return builder.build()
}
