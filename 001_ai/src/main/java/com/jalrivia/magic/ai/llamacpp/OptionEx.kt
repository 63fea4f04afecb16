/*
 * Converts a request's AIOptions into llama.cpp InferenceParameters. Each option is copied one to
 * one. Double values are narrowed to Float, and the mirostat integer is mapped onto the library's
 * enum.
 */
package com.jalrivia.magic.ai.llamacpp

import com.jalrivia.magic.ai.AIRequest

import de.kherud.llama.InferenceParameters

fun AIRequest.toInferenceParameters(): InferenceParameters? {
    val opt = options
    // Without options, the library's default parameters are used unchanged. Both branches return a
    // non-null object, even though the return type is nullable.
    return if (opt == null)
        InferenceParameters()
    else
        InferenceParameters()
            .setNPredict(opt.nPredict)
            .setNKeep(opt.nKeep)
            .setNProbs(opt.nProbs)
            .setTopK(opt.topK)
            .setTopP(opt.topP.toFloat())
            .setTfsZ(opt.tfsZ.toFloat())
            .setTypicalP(opt.typicalP.toFloat())
            .setTemperature(opt.temperature.toFloat())
            .setRepeatPenalty(opt.repeatPenalty.toFloat())
            .setRepeatLastN(opt.repeatLastN)
            .setFrequencyPenalty(opt.frequencyPenalty.toFloat())
            .setPresencePenalty(opt.presencePenalty.toFloat())
            .setPenalizeNl(opt.penalizeNl)
            .setIgnoreEos(opt.ignoreEos)
            .setMirostat(
                when (opt.mirostat) {
                    // The mirostat number selects the version: 1 gives V1, 2 gives V2, and any
                    // other value, such as 0 or 3, disables mirostat.
                    1 -> InferenceParameters.MiroStat.V1
                    2 -> InferenceParameters.MiroStat.V2
                    else -> InferenceParameters.MiroStat.Disabled
                }
            )
            .setMirostatTau(opt.mirostatTau.toFloat())
            .setMirostatEta(opt.mirostatEta.toFloat())
            .setBeamSearch(opt.beamSearch)
            .setNBeams(opt.nBeams)
            .setGrammar(opt.grammar)
            .setSeed(opt.seed)
            .apply {
                // Logit bias and anti-prompts are applied only when present, so null leaves the
                // library defaults in place.
                if (opt.logitBias != null) setLogitBias(opt.logitBias)
                // The spread operator passes the anti-prompt array to the setter as varargs.
                if (opt.antiPrompt != null) setAntiPrompt(*opt.antiPrompt)
            }
}
