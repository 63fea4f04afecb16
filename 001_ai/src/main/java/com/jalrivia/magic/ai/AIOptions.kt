package com.jalrivia.magic.ai

/**
 * 模型推理参数，默认值取自 llama.cpp
 */
data class AIOptions(
    val nPredict: Int = -1,
    val nKeep: Int = 0,
    val nProbs: Int = 0,
    val topK: Int = 40,
    val topP: Double = 0.95,
    val tfsZ: Double = 1.0,
    val typicalP: Double = 1.0,
    val temperature: Double = 0.8,
    val repeatPenalty: Double = 1.1,
    val repeatLastN: Int = 64,
    val frequencyPenalty: Double = 0.0,
    val presencePenalty: Double = 0.0,
    val penalizeNl: Boolean = false,
    val ignoreEos: Boolean = false,
    val mirostat: Int = 0,
    val mirostatTau: Double = 5.0,
    val mirostatEta: Double = 0.1,
    val beamSearch: Boolean = false,
    val nBeams: Int = 2,
    val grammar: String = "",
    val seed: Int = 42,
    // 停止词，OpenAI 按 json 数组解析
    val stop: String? = null,
    val logitBias: Map<Int, Float>? = null,
    val antiPrompt: Array<String>? = null,
    val nCtx: Int? = null,
    val nGqa: Int? = null,
    val nGpu: Int? = null,
    val nThread: Int? = null,
    val n: Int? = null,
    val maxTokens: Int? = null,
)
