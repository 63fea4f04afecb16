/*
 * Runs each remote client (OpenAI, Ollama, TongYi, WenXin) against AIStubServer, an HTTP server
 * started on a local port for each test instance. It checks the text, token counts and history
 * that each client builds from the server's echo reply, and the server's per-path hit counters. It
 * also checks that the WenXin access-token cache keeps one token per account and stores nothing
 * when a fetch fails. The @AfterTest hook stops the server after every test.
 */
package com.jalrivia.magic.ai

import com.jalrivia.magic.ai.ollama.AIOllama
import com.jalrivia.magic.ai.openai.AIOpenAI
import com.jalrivia.magic.ai.tongyi.AITongYi
import com.jalrivia.magic.ai.wenxin.AIWenXinYiYan
import com.jalrivia.magic.ai.wenxin.getAccessToken
import com.jalrivia.magic.stubs.AIStubServer
import java.net.URI
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class RemoteModelsTest {
    // started on the port that the surefire settings point the DashScope and Qianfan SDKs at
    private val stub = AIStubServer(URI(System.getenv("QIANFAN_BASE_URL") ?: "http://127.0.0.1:18731").port).start()
    private val base = "http://127.0.0.1:${stub.port}"
    private val req = AIRequest(model = "m1", prompt = "how are you", messages = listOf(AIMessage("user", "hi there"), AIMessage("assistant", "hello")),
        options = AIOptions(temperature = 0.5, seed = 3, stop = "[\"###\"]"))
    /**
     * The server is expected to answer with "echo: " followed by the request's prompt.
     */
    private val echo = "echo: how are you"

    @AfterTest
    fun stop() = stub.stop()

    @Test
    fun openAIChatAndGenerate() {
        val ai = AIOpenAI("gpt", "sk-test", "$base/v1/")
        assertEquals("openai", ai.getType())
        for (ret in listOf(ai.chat(req), ai.generate(req))) {
            // chat and generate must both return the same response: the echo text, a token count
            // of 10, and one assistant message.
            assertEquals(AIResponse(echo, 10, listOf(AIMessage("assistant", echo))), ret)
        }
        // Both calls go through /v1/chat/completions, so that path is hit twice.
        assertEquals(2, stub.hits["/v1/chat/completions"]?.get())
    }

    @Test
    fun ollamaGenerateStreamedAndChatWithHistory() {
        val ai = AIOllama("llama", base)
        // The expected count equals echo.length, which is 17 for "echo: how are you".
        assertEquals(AIResponse(echo, echo.length.toLong()), ai.generate(req))
        val chat = ai.chat(req)
        assertEquals(echo, chat.text)
        // The history upper-cases the roles and holds the request messages, then the prompt as
        // USER, then the reply as ASSISTANT.
        assertEquals(listOf("USER" to "hi there", "ASSISTANT" to "hello", "USER" to "how are you", "ASSISTANT" to echo), chat.history?.map { it.role to it.text })
        // An unknown role such as "bot" must come back as an IllegalArgumentException named in
        // error, not as a thrown exception.
        assertContains(ai.chat(req.copy(messages = listOf(AIMessage("bot", "x")))).error, "IllegalArgumentException")
    }

    @Test
    fun tongYiChatAndGenerate() {
        val ai = AITongYi("qwen", "key")
        assertEquals(AIResponse(echo, 10, listOf(AIMessage("assistant", echo))), ai.chat(req))
        assertEquals(echo, ai.generate(req).text)
    }

    @Test
    fun wenXinGenerateByCompletionAndChatWithHistoryByChatCompletion() {
        val ai = AIWenXinYiYan("ernie", "ak", "sk")
        assertEquals(AIResponse(echo, 7), ai.generate(req))
        // the history's words count in the prompt tokens only when chat sends it
        assertEquals(AIResponse(echo, 10), ai.chat(req))
        // These count distinct paths rather than hits: exactly one model path under chat/ and one
        // under completions/.
        assertEquals(1, stub.hits.keys.count { it.startsWith("/rpc/2.0/ai_custom/v1/wenxinworkshop/chat/") })
        assertEquals(1, stub.hits.keys.count { it.startsWith("/rpc/2.0/ai_custom/v1/wenxinworkshop/completions/") })
    }

    @Test
    fun accessTokenIsFetchedOnceAndCachedPerAccount() {
        // The second call for key1 must be served from the cache, so two accounts cost exactly two
        // hits on the token path.
        assertEquals("token-key1", getAccessToken("key1", "secret1"))
        assertEquals("token-key1", getAccessToken("key1", "secret1"))
        assertEquals("token-key2", getAccessToken("key2", "secret2"))
        assertEquals(2, stub.hits["/oauth/2.0/token"]?.get())
    }

    @Test
    fun failedTokenRequestIsNotCached() {
        // With the server stopped the fetch fails and "" is returned. A new server on the same
        // port must then be asked again, which shows that the empty result was not cached.
        stub.stop()
        assertEquals("", getAccessToken("key3", "secret3"))
        val again = AIStubServer(stub.port).start()
        try {
            assertEquals("token-key3", getAccessToken("key3", "secret3"))
        } finally {
            again.stop()
        }
    }
}
