/*
 * Generates the final step function of an API flow. The step marks the flow exited, appends
 * cookies computed from "$resp" expressions, and then sends one response. An object schema is sent
 * either as the value of one "$" expression or as a map filled by KCodeUtils.genResponseStruct.
 * Any other schema type is sent as a single string, taken from an expression or from the literal
 * default.
 */
package com.jalrivia.magic.dsl.step

import com.jalrivia.magic.dsl.data.ApixData
import com.jalrivia.magic.dsl.data.ApixResponse
import com.jalrivia.magic.dsl.util.KCodeUtils
import com.jalrivia.magic.dsl.util.SerializableIntf
import com.jalrivia.magic.dsl.util.hasResponseData

/**
 * 设置结束节点的响应
 */
class EndStep(
    var response: ApixResponse = ApixResponse()
) : BaseStep() {
    override fun codeGen(api: ApixData, apiName: String, step: BaseStep): String {
        var code = ""
        code += "suspend fun Apix${apiName}.Step${graphId}(call: ApplicationCall, pass: ApixDataPass = ApixDataPass()): Throwable? {\n"
        code += "exited = true\n"
        // cookies go out with the response headers, so they are set before it is sent
        if (response.setCookie.isNotEmpty()) {
            for (entry in response.setCookie.entries) {
                val v = entry.value
                // Only cookies whose default contains ".$resp." are emitted, and the others are
                // skipped. A null expression value becomes an empty cookie value.
                if (v.default.contains(".\$resp.")) {
                    code += "call.response.cookies.append(name = \"${v.name}\", value = KCU.getExpressValue<String>(runtimePool, \"${v.default.replace("$", "\\$")}\") ?: \"\")\n"
                }
            }
        }
        val respSchema = response.schema
        if (respSchema.type == "object") {
            if (respSchema.default.startsWith("$")) {
                code += "val _response = KCU.getExpressValue<Any>(runtimePool, \"${respSchema.default.replace("$", "\\$")}\")\n"
            } else {
                // The map is sent empty when the schema has no response data.
                code += "val _response = mutableMapOf<String, Any?>()\n"
                if (respSchema.hasResponseData()) {
                    code += KCodeUtils.genResponseStruct(respSchema)
                }
            }
            code += "call.respond(_response)\n"
        } else {
            // A default starting with "$" is evaluated at runtime. Otherwise it is emitted as a
            // literal with "$" escaped.
            code += if (respSchema.default.startsWith("$")) {
                "val _def = KCU.getExpressValue<String>(runtimePool, \"${respSchema.default.replace("$", "\\$")}\")\n"
            } else {
                "val _def = \"${respSchema.default.replace("$", "\\$")}\"\n"
            }
            code += "call.respond(_def)\n"
        }

        // A null return tells the caller that the step succeeded.
        code += "return null\n"
        code += "}\n"
        return code
    }

    companion object : SerializableIntf.Factory<EndStep>()
}
