/*
 * Builds the whole GGUF file in memory with Out and then writes it in one go. The order is: magic
 * and version, the tensor count, the metadata key-value count and entries, a tensor info table
 * with data offsets, padding, and then each tensor's data padded in turn. The two loops over
 * `tensors` must keep the same order and round each size the same way. Otherwise the offsets in
 * the table would not match where the data is written.
 */
package com.jalrivia.magic.ai.llamacpp

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

/**
 * Test helper: writes a tiny llama-architecture GGUF v3 model with random F32 weights, so that llama.cpp can load and
 * run it here. The vocabulary reaches past id 32010 because this llama.cpp build uses CodeLlama's fixed ids
 * 32007..32010 for the infill tokens.
 */
object TinyGguf {
    /**
     * EMBD is the embedding width and FF the feed-forward width, used for both the tensor shapes
     * and the metadata.
     */
    private const val EMBD = 32
    private const val FF = 64
    private const val VOCAB = 32016
    /**
     * ALIGN sets both the padding between sections and the rounding of tensor offsets.
     */
    private const val ALIGN = 32

    private class Out {
        val bytes = java.io.ByteArrayOutputStream()
        /**
         * Allocates an n-byte little-endian buffer, fills it with f, and appends its bytes to the
         * stream.
         */
        private fun le(n: Int, f: ByteBuffer.() -> Unit) = bytes.write(ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN).apply(f).array())
        fun u32(v: Int) = le(4) { putInt(v) }
        fun u64(v: Long) = le(8) { putLong(v) }
        fun f32(v: Float) = le(4) { putFloat(v) }
        /**
         * Writes a string as a u64 byte length followed by its UTF-8 bytes, with no terminator.
         */
        fun str(s: String) = s.toByteArray().let { u64(it.size.toLong()); bytes.write(it) }
        /**
         * Appends zeros up to the next multiple of ALIGN. The outer % makes this zero when the
         * size is already aligned: a size of 64 adds 0 bytes and a size of 70 adds 26.
         */
        fun pad() = repeat((ALIGN - bytes.size() % ALIGN) % ALIGN) { bytes.write(0) }
    }

    fun write(file: File): File {
        // Each token's text is paired with an integer that is later written as its token_type
        // entry.
        val tokens = (0 until VOCAB).map { i ->
            when {
                i == 0 -> "<unk>" to 2
                i == 1 -> "<s>" to 3
                i == 2 -> "</s>" to 3
                // Ids 3 to 258 are the 256 byte tokens <0x00> to <0xFF>.
                i < 259 -> "<0x%02X>".format(i - 3) to 6
                i == 259 -> "\u2581hello" to 1
                i == 260 -> "\u2581" to 1
                // Ids 261 to 286 are the 26 single letters 'a' to 'z'.
                i < 287 -> "${'a' + (i - 261)}" to 1
                i in 32007..32010 -> listOf("<PRE>", "<SUF>", "<MID>", "<EOT>")[i - 32007] to 3
                else -> "<t$i>" to 1
            }
        }
        // The model has one block, so every layer tensor is under blk.0. Each name is paired with
        // its dimensions.
        val tensors = listOf("token_embd" to longArrayOf(EMBD.toLong(), VOCAB.toLong()), "output_norm" to longArrayOf(EMBD.toLong()),
            "output" to longArrayOf(EMBD.toLong(), VOCAB.toLong())) +
            listOf("attn_norm", "ffn_norm").map { "blk.0.$it" to longArrayOf(EMBD.toLong()) } +
            listOf("attn_q", "attn_k", "attn_v", "attn_output").map { "blk.0.$it" to longArrayOf(EMBD.toLong(), EMBD.toLong()) } +
            listOf("ffn_gate" to longArrayOf(EMBD.toLong(), FF.toLong()), "ffn_up" to longArrayOf(EMBD.toLong(), FF.toLong()),
                "ffn_down" to longArrayOf(FF.toLong(), EMBD.toLong())).map { "blk.0.${it.first}" to it.second }

        val out = Out()
        out.bytes.write("GGUF".toByteArray())
        out.u32(3)
        out.u64(tensors.size.toLong())
        // Each metadata key is paired with a lambda on Out that writes a value-type code and then
        // the value. The count is written first, at the next step, from the list's size.
        val kvs = listOf<Pair<String, Out.() -> Unit>>(
            "general.architecture" to { u32(8); str("llama") },
            "llama.context_length" to { u32(4); u32(128) },
            "llama.embedding_length" to { u32(4); u32(EMBD) },
            "llama.block_count" to { u32(4); u32(1) },
            "llama.feed_forward_length" to { u32(4); u32(FF) },
            "llama.attention.head_count" to { u32(4); u32(4) },
            "llama.attention.head_count_kv" to { u32(4); u32(4) },
            "llama.attention.layer_norm_rms_epsilon" to { u32(6); f32(1e-5f) },
            "tokenizer.ggml.model" to { u32(8); str("llama") },
            "tokenizer.ggml.tokens" to { u32(9); u32(8); u64(VOCAB.toLong()); tokens.forEach { str(it.first) } },
            "tokenizer.ggml.scores" to { u32(9); u32(6); u64(VOCAB.toLong()); tokens.forEach { f32(-it.first.length.toFloat()) } },
            "tokenizer.ggml.token_type" to { u32(9); u32(5); u64(VOCAB.toLong()); tokens.forEach { u32(it.second) } },
            "tokenizer.ggml.bos_token_id" to { u32(4); u32(1) },
            "tokenizer.ggml.eos_token_id" to { u32(4); u32(2) },
            "tokenizer.ggml.unknown_token_id" to { u32(4); u32(0) },
        )
        out.u64(kvs.size.toLong())
        kvs.forEach { (key, value) -> out.str(key); out.value() }

        var offset = 0L
        tensors.forEach { (name, dims) ->
            out.str("$name.weight")
            out.u32(dims.size)
            dims.forEach { out.u64(it) }
            out.u32(0) // F32
            out.u64(offset)
            // Offsets are relative to the start of the data section, and each tensor's byte size
            // is rounded up to ALIGN. A 32-element norm takes 128 bytes, which is already aligned,
            // so the next offset is 128 bytes further on.
            offset += (dims.reduce(Long::times) * 4 + ALIGN - 1) / ALIGN * ALIGN
        }
        // The data section has to start on an ALIGN boundary for the offsets above to hold.
        out.pad()
        // The fixed seed makes every run write identical weights.
        val random = Random(7)
        tensors.forEach { (name, dims) ->
            val norm = name.endsWith("norm")
            // Norm weights are all 1f. Every other weight is drawn uniformly from [-0.1, 0.1).
            repeat(dims.reduce(Long::times).toInt()) { out.f32(if (norm) 1f else random.nextFloat() * 0.2f - 0.1f) }
            out.pad()
        }
        // Creates the target directory if it does not exist yet.
        file.parentFile.mkdirs()
        file.writeBytes(out.bytes.toByteArray())
        return file
    }
}
