/*
 * Generates Kotlin source text for one HTTP call step of an API flow. codeGen writes a suspend
 * extension function named after the API and this step's graphId, then picks one generator by the
 * lowercased method. Each generator first emits the URL and map setup from genHeaderCode, then one
 * assignment per parameter through the genReqParamIn helpers. It then records the request in
 * __map<graphId> under "$req", performs the call, and stores status, headers, parsed body and raw
 * body under "$resp". The prefix of each parameter's default value ($mqtt, $loopitem, other $
 * expressions or plain text) decides where the generated code reads that value at run time.
 */
package com.jalrivia.magic.dsl.step

import com.jalrivia.kotlin.common.toTitleUpperCase
import com.jalrivia.magic.dsl.data.ApixData
import com.jalrivia.magic.dsl.data.ApixParameter
import com.jalrivia.magic.dsl.util.KCodeUtils
import com.jalrivia.magic.dsl.util.SerializableIntf
import com.jalrivia.magic.dsl.util.isJsonArray
import com.jalrivia.magic.dsl.util.isJsonObject

/**
 * The fields are step settings that are read only while generating. domain, protocol and path form
 * the URL template, and method selects the generator. A non-empty contentType overrides the JSON
 * content type for POST and PUT.
 */
class HttpStep(
    var domain: String = "",
    var protocol: String = "",
    var method: String = "",
    var path: String = "",
    var contentType: String = "",
) : BaseStep() {
    companion object: SerializableIntf.Factory<HttpStep>()

    override fun codeGen(api: ApixData, apiName: String, step: BaseStep): String {
        /**
         * The generated function returns null on success and returns a RuntimeException value,
         * rather than throwing it, when the HTTP call reports an error. graphId comes from
         * BaseStep and appears in both the function name and the __map variable the generators
         * write to.
         */
        var code = "suspend fun Apix" + apiName + ".Step" + graphId + "(call: ApplicationCall, pass: ApixDataPass = ApixDataPass()): Throwable? {\n"
        /**
         * Matching ignores case. Any other method, such as PATCH, emits no request code, so the
         * function only runs the after-step code and returns null.
         */
        code += when(method.lowercase()) {
            "get" -> genStepGet()
            "post" -> genStepPost()
            "put" -> genStepPut()
            "delete" -> genStepDelete()
            else -> ""
        }
        code += KCodeUtils.genAfterStep(api, this)
        code += "return null\n"
        code += "}\n"
        return code
    }

    /**
     * Emits the GET body. genHeaderCode must come first because it declares _header0, _url and
     * _pm, which every parameter assignment below mutates.
     */
    fun genStepGet(): String {
        var code = ""
        code += genHeaderCode()
        // Only query, path and header parameters apply here; body and form parameters emit nothing
        // for GET.
        parameters.forEach { p ->
            code += when(p.`in`) {
                "query" -> genReqParamInQuery(p)
                "path" -> genReqParamInPath(p)
                "header" -> genReqParamInHeader(p)
                else -> ""
            }
        }
        // The empty Accept-Encoding is set after the parameter loop, so it replaces any value a
        // header parameter gave that key.
        code += "_header0[\"Accept-Encoding\"] = \"\"\n"
        code += "val __reqm0 = mutableMapOf<String, Any?>()\n"
        code += "__reqm0[\"url\"] = _url\n"
        code += "__reqm0[\"header\"] = _header0 as MutableMap<String, Any?>\n"
        code += "__reqm0[\"query\"] = _pm as MutableMap<String, Any?>\n"
        // The escaped dollar keeps "$req" a literal map key in the generated source instead of a
        // string template.
        code += "__map$graphId[\"\\\$req\"] = __reqm0\n"
        code += "val _hrsp0 = httpGet(_url, _header0, _pm)\n"
        code += "if (_hrsp0.error != null) {\n"
        // The step returns the failure as a value rather than throwing it, so the caller of the
        // step function decides how to handle it. The message names the step by its graphId.
        code += "return RuntimeException(\"服务节点[$graphId]执行异常: \${_hrsp0.error}\")\n"
        code += "}\n"
        code += "val __respm0 = mutableMapOf<String, Any?>()\n"
        code += "__respm0[\"statusCode\"] = _hrsp0.code\n"
        // The header entry reads _header, not _header0, so a variable with that name must exist in
        // the generated function's scope.
        code += "__respm0[\"header\"] = _header as MutableMap<String, Any?>\n"
        // data holds the body parsed into a map, while text keeps the raw body string.
        code += "__respm0[\"data\"] = _hrsp0.body.toObj<MutableMap<String, Any?>>()\n"
        code += "__respm0[\"text\"] = _hrsp0.body\n"
        code += "__map$graphId[\"\\\$resp\"] = __respm0\n"
        return code
    }

    fun genStepPost(): String {
        // hasFile is computed once over all parameters and handed to every form parameter.
        val hasFile = parameters.any { it.type == "file" }
        var code = ""
        code += genHeaderCode()
        // _body is declared before the loop because the body and form helpers write entries into
        // it.
        code += "val _body = mutableMapOf<String, Any?>()\n"
        parameters.forEach { p ->
            code += when (p.`in`) {
                "query" -> genReqParamInQuery(p)
                "path" -> genReqParamInPath(p)
                "header" -> genReqParamInHeader(p)
                "body" -> genReqParamInBody(p)
                "form" -> genReqParamInForm(p, hasFile)
                else -> ""
            }
        }
        code += "_header0[\"Accept-Encoding\"] = \"\"\n"
        // JSON is the default content type. The contentType override below still shows in "$req",
        // because __reqm0 holds the same _header0 map rather than a copy.
        code += "_header0[\"Content-Type\"] = \"application/json\"\n"
        code += "val __reqm0 = mutableMapOf<String, Any?>()\n"
        code += "__reqm0[\"url\"] = _url\n"
        code += "__reqm0[\"header\"] = _header0 as MutableMap<String, Any?>\n"
        code += "__reqm0[\"query\"] = _pm as MutableMap<String, Any?>\n"
        code += "__reqm0[\"data\"] = _body\n"
        code += "__map$graphId[\"\\\$req\"] = __reqm0\n"
        if (contentType != "") {
            code += "_header0[\"Content-Type\"] = \"$contentType\"\n"
        }
        code += "val _hrsp0 = httpPost(_url, _header0, _pm, _body)\n"
        code += "if (_hrsp0.error != null) {\n"
        code += "return RuntimeException(\"服务节点[$graphId]执行异常: \${_hrsp0.error}\")\n"
        code += "}\n"
        code += "val __respm0 = mutableMapOf<String, Any?>()\n"
        code += "__respm0[\"statusCode\"] = _hrsp0.code\n"
        code += "__respm0[\"header\"] = _header as MutableMap<String, Any?>\n"
        code += "__respm0[\"data\"] = _hrsp0.body.toObj<MutableMap<String, Any?>>()\n"
        code += "__respm0[\"text\"] = _hrsp0.body\n"
        code += "__map$graphId[\"\\\$resp\"] = __respm0\n"
        return code
    }

    /**
     * Mirrors POST, except that the call is httpPut and form parameters always receive false for
     * hasFile.
     */
    fun genStepPut(): String {
        var code = ""
        code += genHeaderCode()
        code += "val _body = mutableMapOf<String, Any?>()\n"
        parameters.forEach { p ->
            code += when (p.`in`) {
                "query" -> genReqParamInQuery(p)
                "path" -> genReqParamInPath(p)
                "header" -> genReqParamInHeader(p)
                "body" -> genReqParamInBody(p)
                "form" -> genReqParamInForm(p, false)
                else -> ""
            }
        }
        code += "_header0[\"Accept-Encoding\"] = \"\"\n"
        code += "_header0[\"Content-Type\"] = \"application/json\"\n"
        code += "val __reqm0 = mutableMapOf<String, Any?>()\n"
        code += "__reqm0[\"url\"] = _url\n"
        code += "__reqm0[\"header\"] = _header0 as MutableMap<String, Any?>\n"
        code += "__reqm0[\"query\"] = _pm as MutableMap<String, Any?>\n"
        code += "__reqm0[\"data\"] = _body\n"
        code += "__map$graphId[\"\\\$req\"] = __reqm0\n"
        if (contentType != "") {
            code += "_header0[\"Content-Type\"] = \"$contentType\"\n"
        }
        code += "val _hrsp0 = httpPut(_url, _header0, _pm, _body)\n"
        code += "if (_hrsp0.error != null) {\n"
        code += "return RuntimeException(\"服务节点[$graphId]执行异常: \${_hrsp0.error}\")\n"
        code += "}\n"
        code += "val __respm0 = mutableMapOf<String, Any?>()\n"
        code += "__respm0[\"statusCode\"] = _hrsp0.code\n"
        code += "__respm0[\"header\"] = _header as MutableMap<String, Any?>\n"
        code += "__respm0[\"data\"] = _hrsp0.body.toObj<MutableMap<String, Any?>>()\n"
        code += "__respm0[\"text\"] = _hrsp0.body\n"
        code += "__map$graphId[\"\\\$resp\"] = __respm0\n"
        return code
    }

    /**
     * Mirrors GET, differing only in calling httpDelete.
     */
    fun genStepDelete(): String {
        var code = ""
        code += genHeaderCode()
        parameters.forEach { p ->
            code += when (p.`in`) {
                "query" -> genReqParamInQuery(p)
                "path" -> genReqParamInPath(p)
                "header" -> genReqParamInHeader(p)
                else -> ""
            }
        }
        code += "_header0[\"Accept-Encoding\"] = \"\"\n"
        code += "val __reqm0 = mutableMapOf<String, Any?>()\n"
        code += "__reqm0[\"url\"] = _url\n"
        code += "__reqm0[\"header\"] = _header0 as MutableMap<String, Any?>\n"
        code += "__reqm0[\"query\"] = _pm as MutableMap<String, Any?>\n"
        code += "__map$graphId[\"\\\$req\"] = __reqm0\n"
        code += "val _hrsp0 = httpDelete(_url, _header0, _pm)\n"
        code += "if (_hrsp0.error != null) {\n"
        code += "return RuntimeException(\"服务节点[$graphId]执行异常: \${_hrsp0.error}\")\n"
        code += "}\n"
        code += "val __respm0 = mutableMapOf<String, Any?>()\n"
        code += "__respm0[\"statusCode\"] = _hrsp0.code\n"
        code += "__respm0[\"header\"] = _header as MutableMap<String, Any?>\n"
        code += "__respm0[\"data\"] = _hrsp0.body.toObj<MutableMap<String, Any?>>()\n"
        code += "__respm0[\"text\"] = _hrsp0.body\n"
        code += "__map$graphId[\"\\\$resp\"] = __respm0\n"
        return code
    }

    /**
     * Emits the shared prologue in this order: the header map, the URL, then the query map _pm.
     * The URL must exist before path parameters replace their placeholders in it.
     */
    private fun genHeaderCode(): String {
        var code = ""
        code += "val _header0 = mutableMapOf<String, String>()\n"
        // Only a non-empty domain field is rewritten. The generated code then uses an identifier
        // named domain from its own scope as the host and keeps only the second colon-separated
        // part of the configured value as the port. For example, a configured "host:8080" becomes
        // domain + ":" + "8080".
        code += "var _domain = \"$domain\"\n"
        code += "if (_domain != \"\") {\n"
        code += "if (_domain.contains(\":\")) {\n"
        code += "_domain = domain + \":\" + _domain.split(\":\")[1]\n"
        code += "} else {\n"
        code += "_domain = domain\n"
        code += "}\n"
        code += "}\n"
        // protocol is lowercased and path is inserted as written, so any {name} placeholders stay
        // in _url until genReqParamInPath replaces them. The escaped ${_domain} is interpolated at
        // run time, not now.
        code += "var _url = \"${protocol.lowercase()}://\${_domain}${path}\"\n"
        code += "val _pm = mutableMapOf<String, String>()\n"
        return code
    }

    /**
     * The default picks the value source. An empty default reads the incoming query parameter of
     * the same name and falls back to an empty string. $mqtt and $loopitem are tested before the
     * general $ case because they also start with $. Any other text is emitted through
     * toKtLiteral, and every dollar in an expression is escaped so the generated string is not
     * treated as a template.
     */
    private fun genReqParamInQuery(p: ApixParameter): String {
        var code = ""
        code += if (p.default == "") {
            "_pm[\"${p.name}\"] = call.request.queryParameters[\"${p.name}\"] ?: \"\"\n"
        } else if (p.default.startsWith("\$mqtt")) {
            "_pm[\"${p.name}\"] = KCU.getMQTTString(pass.mqttObj, \"${p.default.replace("$", "\\$")}\")\n"
        } else if (p.default.startsWith("\$loopitem")) {
            // The loop level is the last character before the first dot. "$loopitem2.id" gives 2
            // and reads pass.loopObj[1]. "$loopitem.id" ends in "m", so it falls back to 1 and
            // reads index 0. Only one digit is read, so "$loopitem12.x" gives 2.
            val idx = p.default.substringBefore(".").takeLast(1).toIntOrNull() ?: 1
            "_pm[\"${p.name}\"] = KCU.getLoopItemString(pass.loopObj[${idx - 1}], \"${p.default.replace("$", "\\$")}\")\n"
        } else if (p.default.startsWith("$")) {
            "_pm[\"${p.name}\"] = KCU.getExpressValue<String>(runtimePool, \"${p.default.replace("$", "\\$")}\")\n"
        } else {
            "_pm[\"${p.name}\"] = \"${KCodeUtils.toKtLiteral(p.default)}\"\n"
        }
        return code
    }

    /**
     * Substitutes the {name} placeholder in _url instead of adding to _pm. An empty default takes
     * the route value from call.parameters, or an empty string when it is absent.
     */
    private fun genReqParamInPath(p: ApixParameter): String {
        var code = ""
        code += if (p.default == "") {
            "_url = _url.replace(\"{${p.name}}\", call.parameters[\"${p.name}\"] ?: \"\")\n"
        } else if (p.default.startsWith("\$mqtt")) {
            "_url = _url.replace(\"{${p.name}}\", KCU.getMQTTString(pass.mqttObj, \"${p.default.replace("$", "\\$")}\"))\n"
        } else if (p.default.startsWith("\$loopitem")) {
            val idx = p.default.substringBefore(".").takeLast(1).toIntOrNull() ?: 1
            "_url = _url.replace(\"{${p.name}}\", KCU.getLoopItemString(pass.loopObj[${idx-1}], \"${p.default.replace("$", "\\$")}\"))\n"
        } else if (p.default.startsWith("$")) {
            "_url = _url.replace(\"{${p.name}}\", KCU.getExpressValue<String>(runtimePool, \"${p.default.replace("$", "\\$")}\"))\n"
        } else {
            "_url = _url.replace(\"{${p.name}}\", \"${KCodeUtils.toKtLiteral(p.default)}\")\n"
        }
        return code
    }

    /**
     * Uses the same sources as the query helper, but an empty default copies the incoming request
     * header of that name into _header0.
     */
    private fun genReqParamInHeader(p: ApixParameter): String {
        var code = ""
        code += if (p.default == "") {
            "_header0[\"${p.name}\"] = call.request.headers[\"${p.name}\"] ?: \"\"\n"
        } else if (p.default.startsWith("\$mqtt")) {
            "_header0[\"${p.name}\"] = KCU.getMQTTString(pass.mqttObj, \"${p.default.replace("$", "\\$")}\")\n"
        } else if (p.default.startsWith("\$loopitem")) {
            val idx = p.default.substringBefore(".").takeLast(1).toIntOrNull() ?: 1
            "_header0[\"${p.name}\"] = KCU.getLoopItemString(pass.loopObj[${idx - 1}], \"${p.default.replace("$", "\\$")}\")\n"
        } else if (p.default.startsWith("$")) {
            "_header0[\"${p.name}\"] = KCU.getExpressValue<String>(runtimePool, \"${p.default.replace("$", "\\$")}\")\n"
        } else {
            "_header0[\"${p.name}\"] = \"${KCodeUtils.toKtLiteral(p.default)}\"\n"
        }
        return code
    }

    /**
     * Expands the parameter's schema properties into _body entries; only properties whose own in
     * is "body" produce code. Unlike the query, path and header helpers, an empty default is not
     * read from the request. It falls through to the typed literal branch at the end.
     */
    private fun genReqParamInBody(p: ApixParameter): String {
        var code = ""
        p.schema.properties.forEach { (name, pr) ->
            code += when (pr.`in`) {
                "body" -> {
                    // The getter name is built from the type, as getMQTT or getLoopItem followed
                    // by toTitleUpperCase of the type, so each type in use needs a matching KCU
                    // function.
                    if (pr.default.startsWith("\$mqtt")) {
                        "_body[\"${name}\"] = KCU.getMQTT${toTitleUpperCase(pr.type)}(pass.mqttObj, \"${pr.default.replace("$", "\\$")}\")\n"
                    } else if (pr.default.startsWith("\$loopitem")) {
                        val idx = pr.default.substringBefore(".").takeLast(1).toIntOrNull() ?: 1
                        "_body[\"${name}\"] = KCU.getLoopItem${toTitleUpperCase(pr.type)}(pass.loopObj[${idx - 1}], \"${pr.default.replace("$", "\\$")}\")\n"
                    } else if (pr.default.startsWith("\$req.")) {
                        // For $req. values, arrays are rebuilt into a fresh list by
                        // KCodeUtils.parseRequestArray. Other types are evaluated from
                        // runtimePool, with object mapped to Any and every other type title-cased.
                        when (pr.type) {
                            "array" -> {
                                if (pr.default == "" || pr.default.contains("$")) {
                                    var c = ""
                                    c += "_body[\"${name}\"] = mutableListOf<Any?>()\n"
                                    c += KCodeUtils.parseRequestArray("_body", pr)
                                    c
                                } else {
                                    if (pr.default.isJsonArray()) {
                                        var c = ""
                                        c += "val _a00${name} = \"" + pr.default.replace("$", "\\$") + "\".toObj<List<Any?>>()\n"
                                        c += "_body[\"${name}\"] = _a00${name}\n"
                                        c
                                    } else {
                                        "_body[\"${name}\"] = null\n"
                                    }
                                }
                            }
                            else -> "_body[\"${name}\"] = KCU.getExpressValue<${if (pr.type == "object") { "Any" } else { toTitleUpperCase(pr.type) }}>(runtimePool, \"${pr.default.replace("$", "\\$")}\")\n"
                        }
                    } else if (pr.default.startsWith("\$resp.")) {
                        // Arrays from $resp. are read through KCU.getResponseArray from a respMap
                        // variable that the generated scope must provide.
                        when (pr.type) {
                            "array" -> "_body[\"${name}\"] = KCU.getResponseArray(respMap, \"${pr.default.replace("$", "\\$")}\")\n"
                            else -> "_body[\"${name}\"] = KCU.getExpressValue<${if (pr.type == "object") { "Any" } else { toTitleUpperCase(pr.type) }}>(runtimePool, \"${pr.default.replace("$", "\\$")}\")\n"
                        }
                    } else if (pr.default.contains(".\$resp.")) {
                        // This test comes before the general $ branch because a value such as
                        // "$3.$resp.items" also starts with $. Arrays are filled through
                        // parseRequestArray.
                        when (pr.type) {
                            "array" -> {
                                var c = ""
                                c += "_body[\"${name}\"] = mutableListOf<MutableMap<String, Any?>>()\n"
                                c += KCodeUtils.parseRequestArray("_body", pr)
                                c
                            }
                            else -> "_body[\"${name}\"] = KCU.getExpressValue<${if (pr.type == "object") { "Any" } else { toTitleUpperCase(pr.type) }}>(runtimePool, \"${pr.default.replace("$", "\\$")}\")\n"
                        }
                    } else if (pr.default.startsWith("$")) {
                        // The first dot-separated segment, without its $, names the source step.
                        // For example, "$7.data.list" gives gId "7", so __map7 must be in scope in
                        // the generated code.
                        val gId = pr.default.split(".")[0].drop(1)
                        when (pr.type) {
                            "array" -> "_body[\"${name}\"] = KCU.getResponseArray(__map$gId, \"${pr.default.replace("$", "\\$")}\")\n"
                            else -> "_body[\"${name}\"] = KCU.getExpressValue<${if (pr.type == "object") { "Any" } else { toTitleUpperCase(pr.type) }}>(runtimePool, \"${pr.default.replace("$", "\\$")}\")\n"
                        }
                    } else {
                        // Literal defaults are converted at run time and fall back to 0, false or
                        // 0.0 when parsing fails. For example, an empty int default yields 0.
                        when (pr.type) {
                            "string" -> "_body[\"${name}\"] = \"${pr.default.replace("$", "\\$")}\"\n"
                            "int" -> "_body[\"${name}\"] = \"${pr.default.replace("$", "\\$")}\".toIntOrNull() ?: 0\n"
                            "bool" -> "_body[\"${name}\"] = \"${pr.default.replace("$", "\\$")}\".toBooleanStrictOrNull() ?: false\n"
                            "float" -> "_body[\"${name}\"] = \"${pr.default.replace("$", "\\$")}\".toDoubleOrNull() ?: 0.0\n"
                            "array" -> {
                                // An empty array default builds the list from the schema through
                                // parseRequestArray.
                                if (pr.default == "" || pr.default.contains("$")) {
                                    var c = ""
                                    c += "_body[\"${name}\"] = mutableListOf<Any?>()\n"
                                    c += KCodeUtils.parseRequestArray("_body", pr)
                                    c
                                } else {
                                    // A JSON array literal is parsed by toObj at run time; any
                                    // other non-empty text yields a null entry.
                                    if (pr.default.isJsonArray()) {
                                        var c = ""
                                        c += "val _a00${name} = \"" + pr.default.replace("$", "\\$") + "\".toObj<List<Any?>>()\n"
                                        c += "_body[\"${name}\"] = _a00${name}\n"
                                        c
                                    } else {
                                        "_body[\"${name}\"] = null\n"
                                    }
                                }
                            }
                            "object" -> {
                                // An empty object default creates a map and fills it property by
                                // property through parseRequestObject on that _body entry.
                                if (pr.default == "") {
                                    var c = ""
                                    c += "_body[\"${name}\"] = mutableMapOf<String, Any?>()\n"
                                    c += KCodeUtils.parseRequestObject("_body[\"${name}\"]", pr)
                                    c
                                } else {
                                    // A JSON object literal is parsed at run time; other text
                                    // yields a null entry.
                                    if (pr.default.isJsonObject()) {
                                        var c = ""
                                        c += "val _o00${name} = \"" + pr.default.replace("$", "\\$") + "\".toObj<Map<String, Any?>>()\n"
                                        c += "_body[\"${name}\"] = _o00${name}\n"
                                        c
                                    } else {
                                        "_body[\"${name}\"] = null\n"
                                    }
                                }
                            }
                            else -> ""
                        }
                    }
                }
                else -> ""
            }
        }
        return code
    }

    /**
     * Writes one form field into _body. An empty default is not read from the request and goes to
     * the literal branch, so an empty int becomes 0 and an empty string stays empty. The general $
     * case uses the title-cased type directly, without mapping object to Any.
     */
    private fun genReqParamInForm(p: ApixParameter, hasFile: Boolean): String {
        var code = ""
        code += if (p.default.startsWith("\$mqtt")) {
            "_body[\"${p.name}\"] = KCU.getMQTT${toTitleUpperCase(p.type)}(pass.mqttObj, \"${p.default.replace("$", "\\$")}\")\n"
        } else if (p.default.startsWith("\$loopitem")) {
            val idx = p.default.substringBefore(".").takeLast(1).toIntOrNull() ?: 1
            "_body[\"${p.name}\"] = KCU.getLoopItem${toTitleUpperCase(p.type)}(pass.loopObj[${idx - 1}], \"${p.default.replace("$", "\\$")}\")\n"
        } else if (p.default.startsWith("$")) {
            "_body[\"${p.name}\"] = KCU.getExpressValue<${toTitleUpperCase(p.type)}>(runtimePool, \"${p.default.replace("$", "\\$")}\")\n"
        } else {
            // Only string, int, bool and float literals emit code; any other type adds nothing to
            // _body.
            when (p.type) {
                "string" -> { "_body[\"${p.name}\"] = \"${KCodeUtils.toKtLiteral(p.default)}\"\n" }
                "int" -> { "_body[\"${p.name}\"] = \"${KCodeUtils.toKtLiteral(p.default)}\".toIntOrNull() ?: 0\n" }
                "bool" -> { "_body[\"${p.name}\"] = \"${KCodeUtils.toKtLiteral(p.default)}\".toBooleanStrictOrNull() ?: false\n" }
                "float" -> { "_body[\"${p.name}\"] = \"${KCodeUtils.toKtLiteral(p.default)}\".toDoubleOrNull() ?: 0.0\n" }
                else -> { "" }
            }
        }
        return code
    }
}
