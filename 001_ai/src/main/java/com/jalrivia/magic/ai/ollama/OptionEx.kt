/*
 * Turns an AIRequest's optional sampling settings into ollama4j Options. When the request has no
 * options, the result comes from an empty builder.
 */
package com.jalrivia.magic.ai.ollama

import com.jalrivia.magic.ai.AIRequest
import io.github.amithkoujalgi.ollama4j.core.utils.Options
import io.github.amithkoujalgi.ollama4j.core.utils.OptionsBuilder

fun AIRequest.toOptions(): Options {
    return options?.let {
        // Double fields are narrowed to Float for the builder. These twelve settings are set on
        // every call.
        val builder = OptionsBuilder()
            .setMirostat(it.mirostat)
            .setMirostatEta(it.mirostatEta.toFloat())
            .setMirostatTau(it.mirostatTau.toFloat())
            .setRepeatLastN(it.repeatLastN)
            .setRepeatPenalty(it.repeatPenalty.toFloat())
            .setTemperature(it.temperature.toFloat())
            .setSeed(it.seed)
            .setStop(it.stop)
            .setTfsZ(it.tfsZ.toFloat())
            .setNumPredict(it.nPredict)
            .setTopK(it.topK)
            .setTopP(it.topP.toFloat())
        // These four nullable settings reach the builder only when present, and are otherwise left
        // unset.
        it.nCtx?.let { value -> builder.setNumCtx(value) }
        it.nGqa?.let { value -> builder.setNumGqa(value) }
        it.nGpu?.let { value -> builder.setNumGpu(value) }
        it.nThread?.let { value -> builder.setNumThread(value) }
        builder.build()
    } ?: OptionsBuilder().build()
}
