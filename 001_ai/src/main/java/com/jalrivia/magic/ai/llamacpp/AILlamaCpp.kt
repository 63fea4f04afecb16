/*
 * Runs text generation on a local llama.cpp model file through the kherud Java binding. The model
 * is loaded once, when the object is constructed. Each request's options are converted into
 * inference parameters, and the full output is collected before the method returns.
 */
package com.jalrivia.magic.ai.llamacpp

import com.jalrivia.magic.ai.AIModel
import com.jalrivia.magic.ai.AIRequest
import com.jalrivia.magic.ai.AIResponse

import de.kherud.llama.LlamaModel
import de.kherud.llama.ModelParameters

class AILlamaCpp(modelName: String, val filePath: String): AIModel(modelName), AutoCloseable {

    /**
     * Sets the number of model layers offloaded to the GPU.
     */
    private val modelParams = ModelParameters()
        .setNGpuLayers(43)
    /**
     * The model is loaded during construction, so a bad file path fails here and not on the first
     * request.
     */
    private val model = LlamaModel(filePath, modelParams)

    override fun getType(): String = "llama.cpp"

    override fun generate(req: AIRequest): AIResponse {
        val opt = req.toInferenceParameters()

        try {
            // When hasSuffix is set, the suffix is passed along with the prompt and the
            // prompt-only overload is not used.
            val iterable = if (req.hasSuffix)
                model.generate(req.prompt, req.suffix, opt)
            else
                model.generate(req.prompt, opt)

            // each item is a LlamaModel.Output with public text and token fields
            val ret = iterable.toList()
            // The token count is the number of output pieces. For example, three pieces "Hel",
            // "lo", "!" give the text "Hello!" and a count of 3.
            return AIResponse(
                text = ret.joinToString("") { it.text },
                token = ret.size.toLong(),
            )
        } catch (e: Exception) {
            // Generation errors are returned in the response rather than thrown.
            return AIResponse(error = e.toString())
        }
    }

    override fun chat(req: AIRequest): AIResponse {
        // Chat uses the same path as generate, so only the prompt, the suffix and the options
        // affect the output.
        return generate(req)
    }

    override fun close() = model.close()
}
