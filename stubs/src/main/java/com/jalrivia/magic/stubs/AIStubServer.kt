/*
 * Stand-in for the remote AI providers' HTTP APIs, for tests and examples on this machine: OpenAI chat completions,
 * Ollama generate/chat, DashScope (TongYi) text generation, and Qianfan (WenXin) chat/completions with the Baidu OAuth
 * token endpoint. It is not the providers' service: every reply is computed from the request, "echo: " plus the last
 * user message (or the prompt), with token counts from word counts.
 */
package com.jalrivia.magic.stubs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class AIStubServer(port: Int = 0) {
    private val mapper = jacksonObjectMapper()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    // requests served, by path
    val hits = ConcurrentHashMap<String, AtomicInteger>()
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start(): AIStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun words(s: String) = s.split(Regex("\\s+")).count { it.isNotEmpty() }

    @Suppress("UNCHECKED_CAST")
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
        val text = ex.requestBody.readBytes().decodeToString()
        val req: Map<String, Any?> = if (text.isBlank()) emptyMap() else mapper.readValue(text)
        val messages = (req["messages"] ?: (req["input"] as? Map<String, Any?>)?.get("messages")) as? List<Map<String, Any?>> ?: emptyList()
        val asked = messages.lastOrNull { it["role"] == "user" }?.get("content")?.toString() ?: req["prompt"]?.toString() ?: ""
        val answer = "echo: $asked"
        val promptTokens = if (messages.isEmpty()) words(asked) else messages.sumOf { words("${it["content"]}") }
        val outTokens = words(answer)
        val now = System.currentTimeMillis() / 1000
        val model = "${req["model"] ?: path.substringAfterLast("/")}"
        val openAIUsage = mapOf("prompt_tokens" to promptTokens, "completion_tokens" to outTokens, "total_tokens" to promptTokens + outTokens)
        when {
            path.endsWith("/chat/completions") -> send(ex, mapOf(
                "id" to "chatcmpl-$now", "object" to "chat.completion", "created" to now, "model" to model,
                "choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to answer), "finish_reason" to "stop")),
                "usage" to openAIUsage))
            // This reply is always streamed, whatever the request's "stream" field says; real
            // Ollama returns a single JSON object when "stream" is false.
            path == "/api/generate" -> {
                // streamed as NDJSON: one line per word, then the closing line
                val chunks = answer.split(" ").mapIndexed { i, w -> if (i == 0) w else " $w" }
                val lines = chunks.map { mapOf("model" to model, "created_at" to "$now", "response" to it, "done" to false) } +
                    mapOf("model" to model, "created_at" to "$now", "response" to "", "done" to true, "eval_count" to outTokens)
                send(ex, lines.joinToString("\n") { mapper.writeValueAsString(it) } + "\n", "application/x-ndjson")
            }
            // This reply is always one JSON object, whereas real Ollama streams /api/chat replies
            // unless "stream" is false.
            path == "/api/chat" -> send(ex, mapOf("model" to model, "created_at" to "$now",
                "message" to mapOf("role" to "assistant", "content" to answer), "done" to true, "eval_count" to outTokens))
            path.endsWith("/services/aigc/text-generation/generation") -> send(ex, mapOf(
                "output" to mapOf("choices" to listOf(mapOf("finish_reason" to "stop", "message" to mapOf("role" to "assistant", "content" to answer)))),
                "usage" to mapOf("input_tokens" to promptTokens, "output_tokens" to outTokens, "total_tokens" to promptTokens + outTokens),
                "request_id" to "req-$now"))
            path == "/oauth/2.0/token" -> {
                val query = ex.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
                send(ex, mapOf("access_token" to "token-${query["client_id"]}", "expires_in" to 2592000))
            }
            path.startsWith("/rpc/2.0/ai_custom/v1/wenxinworkshop/") -> send(ex, mapOf(
                "id" to "as-$now", "object" to if (path.contains("/chat/")) "chat.completion" else "completion", "created" to now,
                "result" to answer, "is_truncated" to false, "need_clear_history" to false, "usage" to openAIUsage))
            else -> send(ex, mapOf("error" to "no stand-in for $path"), status = 404)
        }
    }

    private fun send(ex: HttpExchange, body: Any, type: String = "application/json", status: Int = 200) {
        val bytes = (if (body is String) body else mapper.writeValueAsString(body)).toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val stub = AIStubServer(args.firstOrNull()?.toInt() ?: 18731).start()
    println("AI stand-in server on http://127.0.0.1:${stub.port}")
}
