/*
 * Generates Kotlin source text for a branch step: a suspend extension function named after the api
 * and this step's graphId, which tests the step's predicates and calls the generated function of
 * the then or else graph. codeGen builds the test from the predicates. A lone switch predicate
 * goes through genSwitch. Otherwise the enabled predicates are joined with && or ||. Regex
 * predicates pick a value accessor by the operand's prefix, and all other predicates go through
 * genCondition, which maps an operator string to an op helper. escapeLiteral turns user text into
 * Kotlin string literals. The emitted text refers to KCU, reqMap, respMap, runtimePool and
 * __map<id>, so these names must resolve wherever the generated code is compiled.
 */
package com.jalrivia.magic.dsl.step

import com.jalrivia.magic.dsl.data.ApixData
import com.jalrivia.magic.dsl.data.ApixStepPredicate
import com.jalrivia.magic.dsl.data.ApixSwitchPredicate
import com.jalrivia.magic.dsl.util.KCodeUtils
import com.jalrivia.magic.dsl.util.SerializableIntf
import com.jalrivia.magic.dsl.util.getStepNodeById
import com.jalrivia.magic.dsl.util.opEmptyArray
import com.jalrivia.magic.dsl.util.opEmptyString
import com.jalrivia.magic.dsl.util.opEqual
import com.jalrivia.magic.dsl.util.opFalse
import com.jalrivia.magic.dsl.util.opGreaterThan
import com.jalrivia.magic.dsl.util.opGreaterThanEqual
import com.jalrivia.magic.dsl.util.opIn
import com.jalrivia.magic.dsl.util.opInclude
import com.jalrivia.magic.dsl.util.opLessThan
import com.jalrivia.magic.dsl.util.opLessThanEqual
import com.jalrivia.magic.dsl.util.opModEqual
import com.jalrivia.magic.dsl.util.opModNotEqual
import com.jalrivia.magic.dsl.util.opNil
import com.jalrivia.magic.dsl.util.opNotEmptyArray
import com.jalrivia.magic.dsl.util.opNotEmptyString
import com.jalrivia.magic.dsl.util.opNotEqual
import com.jalrivia.magic.dsl.util.opNotIn
import com.jalrivia.magic.dsl.util.opNotInclude
import com.jalrivia.magic.dsl.util.opNotNil
import com.jalrivia.magic.dsl.util.opTrue

/**
 * predicateType 1 joins predicates with ||, and any other value joins them with &&. An empty
 * thenGraphId or elseGraphId means that side calls nothing.
 */
class BranchStep(
    var predicates: List<ApixStepPredicate> = listOf(),
    var predicateType: Int = 0,
    var thenGraphId: String = "",
    var elseGraphId: String = ""
): BaseStep() {
    companion object: SerializableIntf.Factory<BranchStep>()

    /**
     * The generated function returns the first non-null Throwable from a called step, or null.
     * Callers therefore treat null as success.
     */
    override fun codeGen(api: ApixData, apiName: String, step: BaseStep): String {
        var code = ""

        code += "suspend fun Apix${apiName}.Step${graphId}(call: ApplicationCall, pass: ApixDataPass = ApixDataPass()): Throwable? {\n"

        /**
         * With no predicates at all, no condition is emitted and KCodeUtils.genAfterStep supplies
         * the body instead.
         */
        if (predicates.isNotEmpty()) {
            // a single disabled predicate is left out like any other, on the path below
            if (predicates.size == 1 && (predicates[0].enabled || predicates[0].type == "switch")) {
                // A single switch predicate is used even when it is disabled.
                val pr = predicates[0]
                val operand = pr.key
                if (pr.type == "switch") {
                    code += genSwitch(operand, pr.cases)
                    // The switch returns early, so thenGraphId and elseGraphId are never called
                    // for a switch step.
                    return code + "return null\n}\n"
                } else {
                    if (pr.isRegex) {
                        // The prefix order matters: "$mqtt", "$loopitem", "$req.", "$resp." and
                        // ".$resp." are all tested before the catch-all "$" branch, which would
                        // otherwise match them too.
                        if (operand.startsWith("\$mqtt")) {
                            code += "if (KCU.regExpMatch(\""+escapeLiteral(pr.value)+"\", KCU.getMQTTString(pass.mqttObj, \""+escapeLiteral(operand)+"\"))) {\n"
                        } else if (operand.startsWith("\$loopitem")) {
                            // Only the last character before the first dot is read as the loop
                            // index. For example, "$loopitem2.name" gives "$loopitem2", then "2",
                            // then pass.loopObj[1]. "$loopitem.x" ends in "m", gives null and
                            // falls back to loopObj[0]. "$loopitem12.x" reads only "2".
                            val idx = operand.substringBefore(".").takeLast(1).toIntOrNull()
                            code += "if (KCU.regExpMatch(\""+escapeLiteral(pr.value)+"\", KCU.getLoopItemString(pass.loopObj[${(idx ?: 1) - 1}], \""+escapeLiteral(operand)+"\"))) {\n"
                        } else if (operand.startsWith("\$req.")) {
                            code += "if (KCU.regExpMatch(\""+escapeLiteral(pr.value)+"\", KCU.getReqString(reqMap, \""+escapeLiteral(operand)+"\"))) {\n"
                        } else if (operand.startsWith("\$resp.")) {
                            code += "if (KCU.regExpMatch(\""+escapeLiteral(pr.value)+"\", KCU.getResponseString(respMap, \""+escapeLiteral(operand)+"\"))) {\n"
                        } else if (operand.contains(".\$resp.")) {
                            // The text before the first dot, minus its first character, names the
                            // map. For example, "$abc.$resp.code" gives "$abc", which becomes
                            // __mapabc.
                            val gId = operand.split(".")[0].drop(1)
                            code += "if (KCU.regExpMatch(\""+escapeLiteral(pr.value)+"\", KCU.getResponseString(__map$gId, \""+escapeLiteral(operand)+"\"))) {\n"
                        } else if (operand.startsWith("$")) {
                            code += "if (KCU.regExpMatch(\""+escapeLiteral(pr.value)+"\", KCU.getExpressValue<String>(runtimePool, \""+escapeLiteral(operand)+"\"))) {\n"
                        } else {
                            // An operand without "$" is matched as literal text rather than looked
                            // up.
                            code += "if (KCU.regExpMatch(\""+escapeLiteral(pr.value)+"\", \""+escapeLiteral(operand)+"\")) {\n"
                        }
                    } else {
                        val expr = genCondition(operand, pr.value, pr.operator)
                        code += "if ($expr) {\n"
                    }
                }
            } else {
                var glue = " && "
                if (predicateType == 1) {
                    glue = " || "
                }

                var tempCode = "if ("
                // filter runs before forEachIndexed, so idx counts only enabled predicates. As a
                // result the glue never precedes the first emitted term.
                predicates.filter { it.enabled }.forEachIndexed { idx, it ->
                    if (idx > 0) {
                        tempCode += glue
                    }

                    val operand = it.key
                    if (it.isRegex) {
                        if (operand.startsWith("\$mqtt")) {
                            tempCode += "KCU.regExpMatch(\""+escapeLiteral(it.value)+"\", KCU.getMQTTString(pass.mqttObj, \""+escapeLiteral(operand)+"\"))"
                        } else if (operand.startsWith("\$loopitem")) {
                            val idx = operand.substringBefore(".").takeLast(1).toIntOrNull()
                            tempCode += "KCU.regExpMatch(\""+escapeLiteral(it.value)+"\", KCU.getLoopItemString(pass.loopObj[${(idx ?: 1) - 1}], \""+escapeLiteral(operand)+"\"))"
                        } else if (operand.startsWith("\$req.")) {
                            tempCode += "KCU.regExpMatch(\""+escapeLiteral(it.value)+"\", KCU.getReqString(reqMap, \""+escapeLiteral(operand)+"\"))"
                        } else if (operand.startsWith("\$resp.")){
                            tempCode += "KCU.regExpMatch(\""+escapeLiteral(it.value)+"\", KCU.getResponseString(respMap, \""+escapeLiteral(operand)+"\"))"
                        } else if (operand.contains(".\$resp.")) {
                            val gId = operand.split(".")[0].drop(1)
                            tempCode += "KCU.regExpMatch(\""+escapeLiteral(it.value)+"\", KCU.getResponseString(__map$gId, \""+escapeLiteral(operand)+"\"))"
                        } else if (operand.startsWith("$")) {
                            tempCode += "KCU.regExpMatch(\""+escapeLiteral(it.value)+"\", KCU.getExpressValue<String>(runtimePool, \""+escapeLiteral(operand)+"\"))"
                        } else {
                            tempCode += "KCU.regExpMatch(\""+escapeLiteral(it.value)+"\", \""+escapeLiteral(operand)+"\")"
                        }
                    } else {
                        val expr = genCondition(operand, it.value, it.operator)
                        tempCode += expr
                    }
                }

                // with every predicate disabled nothing is checked
                if (predicates.none { it.enabled }) {
                    tempCode += "true"
                }
                tempCode += ") {\n"

                code += tempCode
            }

            // The call is emitted only when the node exists in api.rule and is not a loop end.
            // Otherwise the branch body stays empty.
            if (thenGraphId != "") {
                val graph = getStepNodeById(api.rule, thenGraphId)
                if (graph != null && !graph.loopEnd) {
                    // A non-null error from the called step is returned at once, so nothing after
                    // it in this function runs.
                    code += "val _err0 = Step${thenGraphId}(call, pass)\n"
                    code += "if (_err0 != null) {\n"
                    code += "return _err0\n"
                    code += "}\n"
                }
            }

            code += "} else {\n"

            if (elseGraphId != "") {
                val graph = getStepNodeById(api.rule, elseGraphId)
                if (graph != null && !graph.loopEnd) {
                    // Reusing the name _err0 compiles because each declaration sits in its own if
                    // or else block.
                    code += "val _err0 = Step${elseGraphId}(call, pass)\n"
                    code += "if (_err0 != null) {\n"
                    code += "return _err0\n"
                    code += "}\n"
                }
            }

            code += "}\n"
        } else {
            code += KCodeUtils.genAfterStep(api, this)
        }

        /**
         * null signals that the branch finished without an error.
         */
        code += "return null\n"

        code += "}\n"

        return code
    }

    /**
     * Backslashes are replaced first so that the backslashes added by later replacements are not
     * doubled again. "$" is escaped so the generated string is not read as a template. For
     * example, a"b$c becomes a\"b\$c.
     */
    private fun escapeLiteral(s: String): String =
        s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("$", "\\$")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    /**
     * Emits a chain of the form "if (A) {…} else if (B) {…} else {default}". With no cases, only
     * the final block remains. Only the first default case is used, and any later defaults are
     * dropped.
     */
    private fun genSwitch(operand: String, cases: List<ApixSwitchPredicate>): String {
        var code = ""

        val defCase = cases.firstOrNull { it.isDefault }
        val actualCases = cases.filter { !it.isDefault }

        actualCases.forEach {
            // An empty operand means each case supplies its own left-hand key.
            val lhs = if (operand == "") {
                it.key
            } else {
                operand
            }
            val expr = genCondition(lhs, it.value, it.operator)

            code += "if ($expr) {\n"

            // A case with no thenGraphId still emits its if, so a match stops the chain without
            // calling anything.
            if (it.thenGraphId != "") {

                code += "val _err0 = Step${it.thenGraphId}(call, pass)\n"
                code += "if (_err0 != null) {\n"
                code += "return _err0\n"
                code += "}\n"
            }

            // The trailing "else " is joined to the next case's "if" or to the final block.
            code += "} else "
        }

        code += "{\n"

        defCase?.let {
            code += "val _err0 = Step${defCase.thenGraphId}(call, pass)\n"
            code += "if (_err0 != null) {\n"
            code += "return _err0\n"
            code += "}\n"
        }


        code += "}\n"

        return code
    }
}

/**
 * Returns a Kotlin boolean expression as text. Exact operator names are tried first, for example
 * "!=" or "inc".
 */
fun genCondition(key: String, value: String, operator: String): String {
    val expr = when (operator) {
        "==" -> opEqual(key, value, operator)
        "!=" -> opNotEqual(key, value, operator)
        ">" -> opGreaterThan(key, value, operator)
        ">=" -> opGreaterThanEqual(key, value, operator)
        "<" -> opLessThan(key, value, operator)
        "<=" -> opLessThanEqual(key, value, operator)
        "nil" -> opNil(key, value, operator)
        "!nil" -> opNotNil(key, value, operator)
        "EmptyString" -> opEmptyString(key, value, operator)
        "!EmptyString" -> opNotEmptyString(key, value, operator)
        "in" -> opIn(key, value, operator)
        "!in" -> opNotIn(key, value, operator)
        "true" -> opTrue(key, value, operator)
        "false" -> opFalse(key, value, operator)
        "inc" -> opInclude(key, value, operator)
        "!inc" -> opNotInclude(key, value, operator)
        "EmptyArray" -> opEmptyArray(key, value, operator)
        "!EmptyArray" -> opNotEmptyArray(key, value, operator)
        else -> {
            // Operators such as "%3" go to opModEqual, while "!%3" falls through to opModNotEqual
            // because it does not start with "%". Any unknown operator yields "false", so that
            // condition never holds.
            if (operator.startsWith("%")) {
                opModEqual(key, value, operator)
            } else if (operator.startsWith("!%")) {
                opModNotEqual(key, value, operator)
            } else {
                "false"
            }
        }
    }

    return expr
}
