/*
 * Generates the Kotlin source of one suspend extension function for a script step, named after the
 * api and this step's graphId. The function runs the stored script through SIS in one of four
 * languages and writes the result into this step's response map. codeGen assembles that function
 * by string concatenation. toKotlinStringLiteral embeds the script text in it as a quoted literal.
 */
package com.jalrivia.magic.dsl.step

import com.jalrivia.magic.dsl.data.ApixData
import com.jalrivia.magic.dsl.util.KCodeUtils
import com.jalrivia.magic.dsl.util.SerializableIntf
import com.jalrivia.magic.dsl.util.getAllNodeIds

class ScriptStep(
    var scriptCode: String = "",
    var language: String = "", // kotlin, groovy, java, javascript
    var globalImports: String = "",
    var globalImportInstances: Map<String, Any?> = emptyMap()

) : BaseStep() {
    override fun codeGen(api: ApixData, apiName: String, step: BaseStep): String {
        var code = "suspend fun Apix${apiName}.Step${graphId}(call: ApplicationCall, pass: ApixDataPass = ApixDataPass()): Throwable? {\n"

        val languages = arrayOf("kotlin", "java", "javascript", "groovy")
        // An unsupported language still yields a complete function that returns the exception
        // instead of throwing it.
        if (language !in languages) {
            return code + "return IllegalArgumentException(\"不支持的脚本语言\")\n}\n"
        }

        // With an empty script, the function only holds the after-step code and returns null.
        if (scriptCode != "") {
            // globalImports comes first, then a blank line, so the imports precede the script body
            // in the one string handed to the runner.
            code += "val scriptCode = " + toKotlinStringLiteral(globalImports + "\n\n" + scriptCode) + "\n"

            // The escaped dollar makes the generated key the literal text "$domain", not a string
            // template.
            code += "val params = mutableMapOf<String, Any?>(\"\\\$domain\" to domain, \"\\\$req\" to reqMap, \"\\\$resp\" to respMap)\n"

            val ids = api.rule.getAllNodeIds()
            for ((id, _) in ids) {
                // Each rule node id becomes a "$id" parameter, for example id 3 gives
                // params["\$3"] = __map3.
                code += "params[\"\\\$" + id + "\"] = __map" + id + "\n"
            }
            code += "params[\"\\\$pass\"] = pass\n"
            code += "params[\"location\"] = Location.new(call)\n"

            code += when (language) {
                "groovy" -> "val vx0 = SIS.runGroovyCode<Any>(scriptCode, params)\n"

                "kotlin" -> "val vx0 = SIS.runKotlinCode<Any>(scriptCode, params)\n"

                "java" -> "val vx0 = SIS.runJavaCode<Any>(scriptCode, params)\n"

                "javascript" -> "val vx0 = SIS.runJavascriptCode<Any>(scriptCode, params)\n"

                else -> ""
            }
            // The raw result goes under "export" and its string form under "text"; a null result
            // becomes the text "null".
            code += "(__map${graphId}[\"\\\$resp\"] as MutableMap<String, Any?>)[\"export\"] = vx0\n"
            code += "(__map${graphId}[\"\\\$resp\"] as MutableMap<String, Any?>)[\"text\"] = \"\${vx0}\"\n"
        }

        code += KCodeUtils.genAfterStep(api, this)
        code += "return null\n"

        code += "}\n"


        return code
    }

    private fun toKotlinStringLiteral(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '$' -> sb.append("\\$")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ') sb.append("\\u").append(Integer.toHexString(c.code or 0x10000).substring(1)) else sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    companion object : SerializableIntf.Factory<ScriptStep>()
}
