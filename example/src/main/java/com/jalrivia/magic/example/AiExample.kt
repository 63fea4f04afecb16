/*
 * Command-line demo that picks an AI provider from the first argument, builds it from the model
 * name and a provider-specific fourth argument, then prints the provider type and the chat and
 * generate results for the same prompt.
 */
package com.jalrivia.magic.example

import com.jalrivia.magic.ai.AIModel
import com.jalrivia.magic.ai.AIOptions
import com.jalrivia.magic.ai.AIRequest
import com.jalrivia.magic.ai.llamacpp.AILlamaCpp
import com.jalrivia.magic.ai.ollama.AIOllama
import com.jalrivia.magic.ai.openai.AIOpenAI
import com.jalrivia.magic.ai.tongyi.AITongYi
import com.jalrivia.magic.ai.wenxin.AIWenXinYiYan

/**
 * 用法: AiExample <openai|ollama|llamacpp|tongyi|wenxin> <模型> <提示词> <token | host | gguf 文件 | apiKey> [openai 的 base url | wenxin 的 secret]
 */
fun main(args: Array<String>) {
    if (args.size < 4) {
        println("usage: AiExample <openai|ollama|llamacpp|tongyi|wenxin> <model> <prompt> <token|host|gguf path|apiKey> [openai base url|wenxin secret]")
        return
    }
    // Destructuring reads args[0] to args[3], which the size check above guarantees exist.
    val (type, model, prompt, arg) = args
    val ai: AIModel = when (type) {
        "openai" -> if (args.size > 4) AIOpenAI(model, arg, args[4]) else AIOpenAI(model, arg)
        "ollama" -> AIOllama(model, arg)
        "llamacpp" -> AILlamaCpp(model, arg)
        "tongyi" -> AITongYi(model, arg)
        "wenxin" -> AIWenXinYiYan(model, arg, args.getOrElse(4) { "" })
        else -> throw IllegalArgumentException("unknown provider: $type")
    }
    val req = AIRequest(model = model, prompt = prompt, options = AIOptions(nPredict = 16))
    println(ai.getType())
    println(ai.chat(req))
    println(ai.generate(req))
}
