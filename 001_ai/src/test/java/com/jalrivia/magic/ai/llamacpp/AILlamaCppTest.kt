/*
 * Loads the tiny GGUF model written by TinyGguf through AILlamaCpp. It checks that plain
 * generation, infill (hasSuffix with a suffix) and chat each return text without an error. It then
 * checks how AIOptions are copied into llama's InferenceParameters. The model sits in a lazy
 * companion value, so the file is written and loaded once, on first use, and shared by the class's
 * tests.
 */
package com.jalrivia.magic.ai.llamacpp

import com.jalrivia.magic.ai.AIOptions
import com.jalrivia.magic.ai.AIRequest
import de.kherud.llama.InferenceParameters
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AILlamaCppTest {
    companion object {
        val model by lazy { AILlamaCpp("tiny", TinyGguf.write(File("target/tiny.gguf")).path) }
    }

    /**
     * Four predicted tokens keep the runs short. ignoreEos keeps an early end-of-sequence token
     * from leaving the text empty.
     */
    private val opts = AIOptions(nPredict = 4, ignoreEos = true)

    @Test
    fun generateInfillAndChat() {
        assertEquals("llama.cpp", model.getType())
        for (ret in listOf(model.generate(AIRequest(prompt = "hello", options = opts)),
                model.generate(AIRequest(prompt = "hello", hasSuffix = true, suffix = "world", options = opts)),
                model.chat(AIRequest(prompt = "hello abc", options = opts)))) {
            assertEquals("", ret.error)
            assertTrue(ret.text.isNotEmpty())
        }
    }

    @Test
    fun optionsMapIntoInferenceParameters() {
        val defaults = AIRequest().toInferenceParameters()!!
        // A request with default options must leave nPredict at InferenceParameters' own default,
        // and logitBias and antiPrompt unset.
        assertEquals(InferenceParameters().nPredict, defaults.nPredict)
        assertNull(defaults.logitBias)
        assertNull(defaults.antiPrompt)

        val set = AIRequest(options = AIOptions(nPredict = 5, topK = 3, temperature = 0.25, mirostat = 1, logitBias = mapOf(4 to 1.5f), antiPrompt = arrayOf("User:"))).toInferenceParameters()!!
        assertEquals(listOf(5, 3, 0.25f, 1), listOf(set.nPredict, set.topK, set.temperature, set.mirostat))
        assertEquals(mapOf(4 to 1.5f), set.logitBias)
        assertEquals(listOf("User:"), set.antiPrompt.toList())
        // Default AIOptions, with logitBias null, must not set a logit bias.
        assertNull(AIRequest(options = AIOptions()).toInferenceParameters()!!.logitBias)
        // A mirostat of 2 or 0 is passed through, while 3 is expected to become 0.
        assertEquals(listOf(2, 0, 0), listOf(2, 3, 0).map { AIRequest(options = AIOptions(mirostat = it)).toInferenceParameters()!!.mirostat })
    }

    @Test
    fun missingModelFileThrows() {
        // Any Throwable is accepted, because loading a missing model file may fail inside the
        // native library.
        assertFailsWith<Throwable> { AILlamaCpp("none", "target/no-such-model.gguf") }
    }
}
