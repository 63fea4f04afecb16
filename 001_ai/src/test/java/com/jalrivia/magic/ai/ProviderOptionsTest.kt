/*
 * Checks how each provider's request builder turns an AIRequest and its AIOptions into that
 * provider's own request shape: the Ollama options map, the OpenAI chat completion request,
 * TongYi's generation parameters, and WenXin's chat and completion requests. Two fixtures drive
 * every check. `plain` keeps the default options, and `tuned` is a copy that sets a handful of
 * them. A last test points the clients at ports where nothing listens, and checks that the failure
 * comes back in the response's error field instead of being thrown.
 */
package com.jalrivia.magic.ai

import com.jalrivia.magic.ai.ollama.AIOllama
import com.jalrivia.magic.ai.ollama.toOptions
import com.jalrivia.magic.ai.openai.toChatCompletionRequest
import com.jalrivia.magic.ai.tongyi.AITongYi
import com.jalrivia.magic.ai.tongyi.toGenerationParamRequest
import com.jalrivia.magic.ai.wenxin.AIWenXinYiYan
import com.jalrivia.magic.ai.wenxin.toChatRequest
import com.jalrivia.magic.ai.wenxin.toCompletionRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProviderOptionsTest {
    private val plain = AIRequest(model = "m", prompt = "p", messages = listOf(AIMessage("System", "be brief")))
    /**
     * stop is one JSON-array string. The OpenAI request is expected to split it into a list, while
     * Ollama, TongYi and WenXin receive the raw string. nGqa and nGpu stay null here.
     */
    private val tuned = plain.copy(options = AIOptions(temperature = 0.2, topK = 7, nPredict = 9, stop = "[\"a\",\"b\"]", logitBias = mapOf(5 to 2.7f), nCtx = 256, nThread = 2, n = 2))

    @Test
    fun ollamaOptions() {
        // Default options are expected to produce an empty map, so no default value is sent to
        // Ollama.
        assertEquals(emptyMap(), plain.toOptions().optionsMap)
        val map = tuned.toOptions().optionsMap
        // Temperature comes back as the Float 0.2f, not the Double given in AIOptions.
        assertEquals(listOf(0.2f, 7, 9, 256, 2, "[\"a\",\"b\"]"), listOf("temperature", "top_k", "num_predict", "num_ctx", "num_thread", "stop").map { map[it] })
        assertTrue("num_gqa" !in map && "num_gpu" !in map)
    }

    @Test
    fun openAIOptions() {
        val none = plain.toChatCompletionRequest()
        // The "System" message is lower-cased to "system", and the prompt is appended after the
        // messages as the last "user" turn.
        assertEquals(listOf("system" to "be brief", "user" to "p"), none.messages.map { it.role.role to it.content })
        assertNull(none.temperature)
        assertNull(none.stop)
        assertNull(none.logitBias)
        val set = tuned.toChatCompletionRequest()
        assertEquals(listOf("a", "b"), set.stop)
        // The logit-bias key 5 becomes the string "5", and the bias 2.7f is expected to be
        // truncated to the integer 2.
        assertEquals(mapOf("5" to 2), set.logitBias)
        assertEquals(listOf(0.2, 2), listOf(set.temperature, set.n))
    }

    @Test
    fun tongYiAndWenXinOptions() {
        assertNull(plain.toGenerationParamRequest("k").temperature)
        val param = tuned.toGenerationParamRequest("k")
        // stopStrings holds the whole JSON-array string as its single element, not the parsed
        // words.
        assertEquals(listOf(0.2f, 7, "[\"a\",\"b\"]"), listOf(param.temperature, param.topK, param.stopStrings.single()))
        assertEquals(listOf("system", "user"), param.messages.map { it.role })

        assertNull(plain.toChatRequest().temperature)
        assertEquals(listOf("system" to "be brief", "user" to "p"), plain.toChatRequest().messages.map { it.role to it.content })
        // WenXin chat wraps the raw stop string in a one-element list.
        assertEquals(listOf(0.2, listOf("[\"a\",\"b\"]")), tuned.toChatRequest().let { listOf(it.temperature, it.stop) })
        assertNull(plain.toCompletionRequest().topK)
        assertEquals(listOf("p", 7), tuned.toCompletionRequest().let { listOf(it.prompt, it.topK) })
    }

    @Test
    fun providerFailuresComeBackInError() {
        // nothing listens on these: the Ollama host given, and the SDKs' base-URL settings while no stand-in runs
        for (ret in listOf(AIOllama("m", "http://127.0.0.1:1").generate(plain), AIOllama("m", "http://127.0.0.1:1").chat(plain),
                AITongYi("qwen", "k").chat(plain), AIWenXinYiYan("e", "ak", "sk").generate(plain), AIWenXinYiYan("e", "ak", "sk").chat(plain))) {
            assertEquals("", ret.text)
            // A failed call is expected to leave text empty and put a non-empty description in
            // error.
            assertTrue(ret.error.isNotEmpty())
        }
    }
}
