/*
 * Turns an API description written as JSON into Kotlin script source and reports what that script
 * uses. The JSON is parsed into ApixData. Four pieces of source are then joined in order: the data
 * classes, one function per step, a suspend doAPI extension that fills the request maps and runs
 * the entry step, and a routing shell that registers the route. The joined text is passed through
 * ktfmt and returned in a GenCode together with the databases, tables, redis entries and globals
 * that the rule references.
 */
package com.jalrivia.magic.dsl.gen

import com.facebook.ktfmt.format.Formatter
import com.facebook.ktfmt.format.FormattingOptions
import com.fasterxml.jackson.core.type.TypeReference
import com.jalrivia.kotlin.common.checkObjMapper
import com.jalrivia.kotlin.common.objMapper
import com.jalrivia.kotlin.common.replaceTag
import com.jalrivia.magic.dsl.data.ApixData
import com.jalrivia.magic.dsl.data.ApixRule
import com.jalrivia.magic.dsl.step.BaseStep
import com.jalrivia.magic.dsl.step.convertDSLStep
import com.jalrivia.magic.dsl.util.getAllNodeIds
import com.jalrivia.magic.dsl.util.getStepNode
import com.jalrivia.magic.dsl.util.parseName
import com.jalrivia.magic.dsl.util.referenceDatabase
import com.jalrivia.magic.dsl.util.referenceGlobal
import com.jalrivia.magic.dsl.util.referenceRedis
import com.jalrivia.magic.dsl.util.referenceTables
import com.jalrivia.magic.dsl.variable.getParameterVariables

import java.io.File

object APIGenerator {
    /**
     * Reads the whole file as text and hands it, with the same import arguments, to the string
     * overload.
     */
    fun generateAPICode(dslFile: File, globalImport: String = "", globalImportInstance: Map<String, Any?> = emptyMap()): GenCode =
        generateAPICode(dslFile.readText(), globalImport, globalImportInstance)

    fun generateAPICode(dsl: String, globalImport: String = "", globalImportInstance: Map<String, Any?> = emptyMap()): GenCode {
        // Called before objMapper is used, so that the mapper is ready for the readValue call
        // below.
        checkObjMapper()

        val api = objMapper.readValue(dsl, object : TypeReference<ApixData>() {})
        // The name parsed from the API path becomes the suffix of the generated class, Apix<name>,
        // and of its instance variable.
        val apiName = api.rule.api.path.parseName()
        val classCode = generateClass(api, apiName)

        // Each DSL step is converted once, and globalImport and globalImportInstance are passed to
        // every conversion.
        val steps = api.rule.steps.map { BaseStep.convertDSLStep(it, globalImport, globalImportInstance) }
        // Each step writes its own code and gets both the whole API data and itself, so it can
        // read rule-wide values.
        val stepCodeList = steps.map { it.codeGen(api, apiName, it)  }
        val codeBegin = generateApiBegin(api.rule, apiName)

        // The order matters: the classes come first, then the step functions that doAPI calls,
        // then doAPI, then the shell that calls doAPI.
        var code = classCode + stepCodeList.joinToString("\n") + codeBegin + "\n"
        code += genScriptShell(api.rule, apiName)

        val style = FormattingOptions.Style.GOOGLE
        // Google style with a 260-column limit and four-space block and continuation indents; only
        // the layout of the joined source changes.
        code = Formatter.format(FormattingOptions(style = style, maxWidth = 260, blockIndent = 4, continuationIndent = 4), code)
        // The reference lists come from the rule, not from the generated text, so formatting has
        // no effect on them.
        return GenCode(api.rule.referenceDatabase(), api.rule.referenceTables(), api.rule.referenceRedis(), refGlobal = api.rule.referenceGlobal(), scriptCode = code)
    }

    /**
     * Builds ApixDataPass and the per-API state class; the state class carries request and
     * response maps, a runtime pool and one map per step node.
     */
    private fun generateClass(api: ApixData, apiName: String): String {
        var code = """
            |data class ApixDataPass(
            |var tx: Transaction? = null,
            |var loopObj: MutableList<Any?> = mutableListOf(null, null),
            |var mqttObj: Any? = null,
            |var data: Any? = null
            |)
            |
            |data class Apix${apiName}(
            |var exited: Boolean = false,
            |var domain: String = "",
            |var ignorePermission: Boolean = false,
            |var ignoreKeyAuth: Boolean = false,
            |var reqMap: MutableMap<String, Any?> = mutableMapOf(),
            |var respMap: MutableMap<String, Any?> = mutableMapOf(),
            |{{stepMaps}}
            |@Volatile var runtimePool: MutableMap<String, Any?> = mutableMapOf(),
            |var jmpSign: Int = 0
            |)
            |""".trimMargin()
        val ids = api.rule.getAllNodeIds()
        // one map property per step node, inserted at the {{stepMaps}} placeholder
        val idsCode = ids.joinToString("\n") { "var __map${it.first}: MutableMap<String, Any?> = mutableMapOf()," }
        code = code.replaceTag("{{stepMaps}}") { idsCode }
        return code
    }

    private fun generateApiBegin(rule: ApixRule, apiName: String): String {
        var code = "suspend fun Apix${apiName}.doAPI(call: ApplicationCall, bp: MutableMap<String, Any?>? = null): Throwable? {\n"
        code += "var _th0: Throwable? = null\n"
        code += "try {\n"
        code += "respMap[\"data\"] = mutableMapOf<String, Any?>()\n"
        // For every node, the generated code seeds its map with a "$resp" entry holding an empty
        // "data" map and registers that map in runtimePool under the node id.
        val ids = rule.getAllNodeIds()
        ids.forEach {
            // Inside the string, \\\$ emits \$, so the generated source holds the literal key
            // "$resp" rather than a template.
            code += "__map${it.first}[\"\\\$resp\"] = mutableMapOf<String, Any?>(\"data\" to mutableMapOf<String, Any?>())\n"
            code += "runtimePool[\"${it.first}\"] = __map${it.first}\n"
        }

        // Multi-valued entries keep only their first value, and an empty list becomes "". For
        // example, header X with values [a, b] is stored as "a".
        code += "reqMap[\"header\"] = call.request.headers.toMap().map { it.key to if (it.value.isEmpty()) \"\" else it.value.first() }.toMap()\n"
        code += "reqMap[\"path\"] = call.parameters.toMap().map { it.key to if (it.value.isEmpty()) \"\" else it.value.first() }.toMap()\n"
        code += "reqMap[\"query\"] = call.request.queryParameters.toMap().map { it.key to if (it.value.isEmpty()) \"\" else it.value.first() }.toMap()\n"
        // Only POST and PUT read a body. A JSON content type stores the received body bp under
        // "data"; any other type stores the request parameters under "form".
        when (rule.api.method.lowercase()) {
            "post", "put" -> {
                code += "if (call.request.header(\"Content-Type\")?.contains(\"application/json\") == true) {\n"
                code += "reqMap[\"data\"] = bp\n"
                code += "} else {\n"
                code += "reqMap[\"form\"] = call.requestParameters()\n"
                code += "}\n"
            }
        }

        // File handling is emitted only when at least one parameter has type "file", and only for
        // those marked saveToLocal.
        val isFormReq = rule.api.parameters.any { it.type == "file" }
        if (isFormReq) {
            val fileParams = rule.api.parameters.filter { it.type == "file" && it.saveToLocal }
            // The index suffix keeps the names f0, dir0, file0 and ret0 apart when there are
            // several file parameters.
            fileParams.forEachIndexed { index, param ->
                code += "val f${index} = call.receiveMultiparts()[\"${param.name}\"] as? PartData.FileItem\n"
                code += "if (f${index} == null) {\n"
                code += "call.respond(Result.errorNoData(code = 500, message=\"没有要上传的文件\"))\n"
                code += "return nil\n"
                code += "}\n"

                if (param.saveToLocal) {
                    code += "val dir${index} = File(\"${param.savePath}\").apply { if (!exists()) mkdirs() }\n"
                    code += "val file${index} = File(dir${index}, File(f${index}.originalFileName!!).name)\n"
                    // The generated code saves the file only when the canonical parent of the
                    // target equals the canonical save directory; any other case responds 500.
                    code += "val ret${index} = file${index}.canonicalFile.parentFile == dir${index}.canonicalFile && f${index}.save(file${index})\n"
                    code += "if (!ret${index}) {\n"
                    code += "call.respond(Result.errorNoData(code = 500, message=\"上传文件到磁盘失败\"))\n"
                    code += "return nil\n"
                    code += "}\n"
                }
            }
        }

        // The request and response maps go into runtimePool after parsing, so step code can reach
        // them as "req" and "resp".
        code += "runtimePool[\"req\"] = reqMap\n"
        code += "runtimePool[\"resp\"] = respMap\n"

        // For each parameter variable, the check code is emitted before the default code, and the
        // index keeps the generated names distinct.
        val variables = getParameterVariables(rule.api.parameters)
        variables.forEachIndexed { index, variable ->
            code += variable.genCheckCode(index)
            code += variable.genDefaultCode(index)
        }

        // getStepNode picks the entry step; when it returns null, the generated doAPI responds 500
        // and runs no steps.
        val firstNode = getStepNode(rule, "")
        if (firstNode == null) {
            code += "call.respond(Result.errorNoData(code = 500, message=\"没有编排步骤\"))\n"
            code += "return nil\n"
        } else {
            // Only the entry step is called here, and a non-null error from it is sent back with
            // its graphId and returned.
            code += "val err = Step${firstNode.graphId}(call)\n"
            code += "if (err != null) {\n"
            code += "call.respond(Result.error(code = 500, message = \"接口执行失败\", data = mapOf(\"step\" to \"${firstNode.graphId}\", \"error\" to \"\${err}\")))\n"
            code += "return err\n"
            code += "}\n"
        }
        // Any throwable from the generated body is caught, responded as 500 and returned through
        // _th0, so doAPI returns the error and does not throw it.
        code += "} catch(_th_: Throwable) {\n"
        code += "_th0 = _th_\n"
        code += "call.respond(Result.error(code = 500, message = \"接口执行失败\", data = mapOf(\"error\" to \"\${_th_}\")))\n"
        code += "}\n"
        code += "return _th0\n"
        code += "}\n"
        return code
    }

    private fun genScriptShell(rule: ApixRule, apiName: String): String {
        val mthd = rule.api.method.lowercase()
        var code = "fun newLogicAPI() {\n"
        code += "val r = APP.plugin(Routing)\n"
        // For "post" this emits r.post<MutableMap<String, Any?>>("/path") {, with the body typed
        // as a map; for "get" it emits r.get("/path") {.
        code += "r.${mthd}${if (arrayOf("post", "put").contains(mthd)) "<MutableMap<String, Any?>>" else ""}(\"${rule.api.path}\") {\n"
        if (rule.mutex) {
            // the mutex flag lives either in redis or in the global map G; it is checked and set in one synchronized block
            if (rule.mutexInRedis) {
                // The redis client comes from RM by code, and RCM is used when the RM lookup
                // throws.
                code += "val rm = try { RM[\"${rule.mutexRedisCode}\"] } catch (e: Throwable) { RCM[\"${rule.mutexRedisCode}\"] }\n"
                code += "val inMutex = synchronized(rm) { (rm.get(\"${rule.mutexKey}\") == \"true\").also { if (!it) rm.set(\"${rule.mutexKey}\", \"true\") } }\n"
            } else {
                // G's value is turned into a string before the comparison, so both a Boolean true
                // and the string "true" count as locked.
                code += "val inMutex = synchronized(G) { (\"\${G[\"${rule.mutexKey}\"]}\" == \"true\").also { if (!it) G[\"${rule.mutexKey}\"] = true } }\n"
            }

            code += "if (inMutex) {\n"
            code += "call.respond(Result.errorNoData(code = 2109000, message = \"已有其他请求进行中，请稍后再试。\"))\n"
            code += "return@${mthd}\n"
            code += "}\n"

            // from here on the flag is reset however the request ends
            code += "try {\n"
        }

        // A missing token is answered with code -1. Otherwise the token must equal the one
        // returned by the "userStatus" call on ModStatus.
        if (rule.api.requireLogin) {
            code += "val mod0 = ITM[\"ModStatus\"]\n"
            code += "val token0 = call.request.header(\"token\") ?: \"\"\n"
            code += "if (token0 == \"\") {\n"
            code += "call.respond(Result.errorNoData(code = -1, message = \"没有传入 token\"))\n"
            code += "return@${mthd}\n"
            code += "}\n"
            code += "val data0 = mod0.gInvoke<MutableMap<String, Any?>>(\"userStatus\", token0)!!\n"
            code += "val token1 = \"\${data0[\"token\"]}\"\n"
            code += "if (token0 != token1) {\n"
            code += "call.respond(Result.error(data = mapOf(\"from\" to \"permission\", \"api\" to \"${rule.api.path}\", \"message\" to \"用户没有登录或登录信息已过期或租户不匹配\")))\n"
            code += "return@${mthd}\n"
            code += "}\n"
        }
        // A new instance is created inside the handler, so every request gets its own maps.
        code += "val _inst${apiName} = Apix${apiName}()\n"
        // For POST and PUT, the received body it is passed as bp; other methods pass only call.
        code += "_inst${apiName}.doAPI(call${if (arrayOf("post", "put").contains(mthd)) ",it" else ""})\n"
        // Closes the try that was opened after the mutex was acquired, so the flag is set back to
        // false once doAPI returns or throws.
        if (rule.mutex) {
            code += "} finally {\n"
            code += if (rule.mutexInRedis) "rm.set(\"${rule.mutexKey}\", \"false\")\n" else "G[\"${rule.mutexKey}\"] = false\n"
            code += "}\n"
        }
        code += "}\n"
        code += "}\n"
        // The script ends by calling newLogicAPI, so running the script registers the route.
        code += "newLogicAPI()\n"
        return code
    }
}
