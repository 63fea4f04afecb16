/*
 * Adapts AIModel to the Qianfan SDK: generate sends a prompt-only completion request and chat
 * sends the message history, both through one shared client, returning result text and total
 * tokens, or an error-only AIResponse when any exception is thrown.
 */
package com.jalrivia.magic.ai.wenxin

import com.baidubce.qianfan.Qianfan
import com.jalrivia.magic.ai.AIModel
import com.jalrivia.magic.ai.AIRequest
import com.jalrivia.magic.ai.AIResponse

/**
 * 百度文心一言
 */
class AIWenXinYiYan(
    modelName: String,
    val apiKey: String,
    val secret: String
): AIModel(modelName) {

    /**
     * Created once per instance from the OAuth credential type, key and secret, and reused by both
     * calls.
     */
    private val qianfan = Qianfan("OAuth", apiKey, secret)
    override fun getType(): String {
        return "文心一言"
    }

    override fun generate(req: AIRequest): AIResponse {
        val compReq = req.toCompletionRequest()

        try {
            val resp = this.qianfan.completion(compReq)
            return AIResponse(resp.result, resp.usage.totalTokens.toLong())
        } catch (ex: Exception) {
            return AIResponse(error = ex.toString())
        }
    }

    override fun chat(req: AIRequest): AIResponse {
        val chatReq = req.toChatRequest()
        try {
            val ret = this.qianfan.chatCompletion(chatReq)

            return AIResponse(ret.result, ret.usage.totalTokens.toLong())
        } catch (ex: Exception) {
            return AIResponse(error = ex.toString())
        }
    }

}
