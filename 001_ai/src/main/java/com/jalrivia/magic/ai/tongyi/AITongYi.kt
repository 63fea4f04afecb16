/*
 * Adapts AIModel to the DashScope Generation API: generate simply delegates to chat, which
 * converts the request with the stored token, calls Generation, and packs the first choice's text,
 * total token count and every returned choice into an AIResponse; any exception becomes an
 * error-only AIResponse.
 */
package com.jalrivia.magic.ai.tongyi

import com.alibaba.dashscope.aigc.generation.Generation
import com.jalrivia.magic.ai.AIMessage
import com.jalrivia.magic.ai.AIModel
import com.jalrivia.magic.ai.AIRequest
import com.jalrivia.magic.ai.AIResponse

/**
 * 灵积模型接入
 */
class AITongYi(modelName: String, val token: String): AIModel(modelName) {
    override fun getType(): String {
        return "通义千问"
    }

    override fun generate(req: AIRequest): AIResponse {
        return chat(req)
    }

    override fun chat(req: AIRequest): AIResponse {
        val chatReq = req.toGenerationParamRequest(token)

        try {
            val resp = Generation().call(chatReq)


            val choice = resp.output.choices.firstOrNull()

            // With no choices the text falls back to an empty string rather than null.
            val ret = choice?.message?.content ?: ""
            return AIResponse(ret, resp.usage.totalTokens.toLong(), resp.output.choices.map { AIMessage(it.message.role, it.message.content) })
        } catch (ex: Exception) {
            return AIResponse(error = ex.toString())
        }


    }

}
