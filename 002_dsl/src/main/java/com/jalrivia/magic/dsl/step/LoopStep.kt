/*
 * Turns one loop-related step of an API rule graph into Kotlin source text, as a suspend function
 * named from apiName and graphId that returns a Throwable or null. A loop-begin step emits either
 * a forEach loop or an endless while loop. The loop body calls the first in-loop step, then reads
 * the generated code's shared exited and jmpSign variables to return, break or continue. After the
 * loop it calls the matching loop-end step. Break and continue steps only set jmpSign before their
 * after-step code, and the current item reaches nested steps through pass.loopObj.
 */
package com.jalrivia.magic.dsl.step

import com.jalrivia.magic.dsl.data.ApixData
import com.jalrivia.magic.dsl.data.ApixRule
import com.jalrivia.magic.dsl.data.ApixStepPredicate
import com.jalrivia.magic.dsl.util.KCodeUtils
import com.jalrivia.magic.dsl.util.SerializableIntf
import com.jalrivia.magic.dsl.util.getInLoopStepNode
import com.jalrivia.magic.dsl.util.getLoopEndStepNode
import com.jalrivia.magic.dsl.util.isJsonArray

/**
 * isSubLoop picks which pass.loopObj slot gets the item, whilePredicate feeds the do-while exit
 * test, and predicateType 1 joins predicates with || instead of &&.
 */
class LoopStep(
    var isLoopBegin: Boolean = false,
    var isLoopEnd: Boolean = false,
    var isSubLoop: Boolean = false, // 是否内部循环
    var loopVariable: String = "",
    var loopBreakCondBefore: ApixStepPredicate = ApixStepPredicate(),
    var loopBreakCondAfter: ApixStepPredicate = ApixStepPredicate(),
    var loopContinueCondBefore: ApixStepPredicate = ApixStepPredicate(),
    var loopContinueCondAfter: ApixStepPredicate = ApixStepPredicate(),
    var thenBreak: Boolean = false,
    var thenContinue: Boolean = false,
    var loopType: String = "",
    var whilePredicate: List<ApixStepPredicate>? = emptyList(),
    var predicateType: Int = 0,

): BaseStep() {

    companion object: SerializableIntf.Factory<LoopStep>()

    /**
     * The flags are tested in order, so isLoopBegin wins over isLoopEnd, then thenBreak, then
     * thenContinue. A step with none of them set yields a function that only returns null.
     */
    override fun codeGen(api: ApixData, apiName: String, step: BaseStep): String {
        var code = "suspend fun Apix$apiName.Step$graphId(call: ApplicationCall, pass: ApixDataPass = ApixDataPass()): Throwable? {\n"
        if (isLoopBegin) {
            // Any loopType other than exactly "doWhile", including the empty default, generates a
            // forEach loop.
            code += if (loopType == "doWhile") codeGenDoWhile(api.rule) else codeGenForEach(api.rule)
            val loopEndStepNode = getLoopEndStepNode(api.rule, graphId)
            // A missing end node does not stop generation; the emitted function returns a
            // RuntimeException when it runs.
            if (loopEndStepNode == null) {
                code += "return RuntimeException(\"循环开始节点[${graphId}]没有匹配的循环结束节点\")\n"
            } else {
                code += "val _err1 = Step${loopEndStepNode.graphId}(call, pass)\n"
                code += "if (_err1 != null) {\n"
                code += "return _err1\n"
                code += "}\n"
            }
        } else if (isLoopEnd) {
            code += KCodeUtils.genAfterStep(api, this)
        } else if(thenBreak) {
            // jmpSign 1 means break and 2 means continue; the enclosing generated loop reads it
            // right after the in-loop step returns.
            code += "jmpSign = 1\n"
            code += KCodeUtils.genAfterStep(api, this)
        } else if(thenContinue) {
            code += "jmpSign = 2\n"
            code += KCodeUtils.genAfterStep(api, this)
        }
        code += "return null\n"
        code += "}\n"
        return code
    }

    private fun codeGenForEach(rule: ApixRule): String {
        var code = ""
        // An empty loopVariable is rejected only when loopType is exactly "forEach".
        if (loopVariable == "" && loopType == "forEach") {
            code += "return IllegalArgumentException(\"循环起始节点的循环变量为空\")\n"
        } else {
            // Count path example: "$req.items.name" has last key "name", so the count reads
            // "$req.items". A last key starting with "#" makes the whole path the count key.
            if(loopVariable.startsWith("\$req.")) {
                val lastKey = loopVariable.substringAfterLast(".")
                val countKey = if (lastKey.startsWith("#")) {
                    loopVariable
                } else {
                    loopVariable.substringBeforeLast(".")
                }
                // Each "$" is escaped so the emitted string literal is not read as a Kotlin
                // template.
                code += "for (_loopId0 in 0 until KCU.getReqArrayCount(reqMap, \"${countKey.replace("$", "\\$")}\", intArrayOf())) {\n"
                code += "var _loopVar0 = KCU.getReqArrayValue(reqMap, \"${loopVariable.replace("$", "\\$")}\", intArrayOf(_loopId0))\n"
            } else if(loopVariable.contains(".\$resp.")) {
                // The graph id comes from the first path segment minus its first character, so
                // "#12.$resp.data" reads from __map12.
                val gId = loopVariable.split(".")[0].drop(1)
                val lastKey = loopVariable.substringAfterLast(".")
                val countKey = if (lastKey.startsWith("#")) {
                    loopVariable
                } else {
                    loopVariable.substringBeforeLast(".")
                }
                code += "for (_loopId0 in 0 until KCU.getResponseArrayCount(__map$gId, \"${countKey.replace("$", "\\$")}\", intArrayOf())) {\n"
                code += "var _loopVar0 = KCU.getResponseArrayValue(__map$gId, \"${loopVariable.replace("$", "\\$")}\", intArrayOf(_loopId0))\n"
            } else if (!loopVariable.isJsonArray()) {
                // A value that is neither a path nor a JSON array emits a loop that runs zero
                // times.
                code += "for (_loopId0 in 0 until 0) {\n"
                code += "var _loopVar0: Any? = null\n"
            } else {
                // A JSON array literal is embedded as text and parsed into a list when the
                // generated code runs.
                code += "for (_loopVar0 in \"${KCodeUtils.toKtLiteral(loopVariable)}\".toObj<List<Any?>>()) {\n"
            }
            // The item is stored both in this step's map and in runtimePool as $loopitem. If the
            // pool assignment fails, the function returns with an error.
            code += "__map$graphId[\"loopitem\"] = _loopVar0\n"
            code += "val _err0 = KCU.setExpressValue<Any>(runtimePool, \"\\\$loopitem\", _loopVar0)\n"
            code += "if (_err0 != null) {\n"
            code += "return RuntimeException(\"对循环变量的赋值失败\")\n"
            code += "}\n"
            val nextNode = getInLoopStepNode(rule, graphId)
            if (nextNode != null) {
                // A nested loop writes only slot 1, which keeps the outer item in slot 0. An outer
                // loop sets slot 0 and clears slot 1.
                if(isSubLoop) {
                    code += "pass.loopObj[1] = _loopVar0\n" // 内部循环需要将loopitem取出
                } else {
                    code += "pass.loopObj[0] = _loopVar0\n"
                    code += "pass.loopObj[1] = null\n"
                }
                // exited is checked before jmpSign, so an exit returns even when break or continue
                // was also set.
                code += "var _err1 = Step${nextNode.graphId}(call, pass)\n"
                // 退出
                code += "if (exited) {\n"
                code += "return _err1\n"
                code += "}\n"
                // break
                code += "if (jmpSign == 1) {\n"
                code += "break\n"
                code += "} else if (jmpSign == 2) {\n" // continue
                code += "continue\n"
                code += "}\n"
                // The error is checked only after the jump checks, so a step that sets break or
                // continue drops its _err1.
                code += "if (_err1 != null) {\n"
                code += "return _err1\n"
                code += "}\n"
            }
            code += "}\n"
        }
        return code
    }

    private fun codeGenDoWhile(rule: ApixRule): String {
        // The body runs before the predicate is tested, which gives do-while order. Without an
        // in-loop node the loop breaks at once.
        var code = "while(true) {\n"
        val nextNode = getInLoopStepNode(rule, graphId)
        if (nextNode != null) {
            code += "pass.loopObj[0] = null\n"
            code += "pass.loopObj[1] = null\n"
            code += "val _err1 = Step${nextNode.graphId}(call, pass)\n"
            // 退出
            code += "if (exited) {\n"
            code += "return _err1\n"
            code += "}\n"
            // break
            code += "if (jmpSign == 1) {\n"
            code += "break\n"
            code += "} else if (jmpSign == 2) {\n" // continue
            code += "continue\n"
            code += "}\n"
            code += "if (_err1 != null) {\n"
            code += "return _err1\n"
            code += "}\n"
            // Passing false makes a false predicate emit break, which ends the loop.
            code += genLoopPredicateCode(whilePredicate ?: listOf(), false)
        } else {
            // 无限循环生成一个break
            code += "break\n"
        }
        code += "}\n"
        return code
    }

    /**
     * Builds one boolean expression from all predicates and wraps it in a negated if that leaves
     * or skips the loop. Regex predicates pick their data source by key prefix, and the remaining
     * predicates go to genCondition.
     */
    private fun genLoopPredicateCode(predicates: List<ApixStepPredicate>, isContinue: Boolean): String {
        var code = ""
        var sym = " && "
        if (predicateType == 1) {
            sym = " || "
        }
        var expr = ""
        predicates.forEachIndexed { index, p ->
            if (index > 0) {
                expr += sym
            }

            val key = p.key
            if (p.isRegex) {
                expr += if (key.startsWith("\$mqtt")) {
                    "KCU.regExpMatch(\"${KCodeUtils.toKtLiteral(p.value)}\", KCU.getMQTTString(pass.mqttObj, \"${key.replace("$", "\\$")}\"))"
                } else if (key.startsWith("\$loopitem")) {
                    // The slot comes from the last character before the first dot.
                    // "$loopitem2.name" yields 2, so loopObj[1] is used. In "$loopitem.name" the
                    // last character "m" is not a number, so it defaults to 1 and loopObj[0] is
                    // used.
                    val loopObjIndex = key.substringBefore(".").takeLast(1).toIntOrNull() ?: 1
                    "KCU.regExpMatch(\"${KCodeUtils.toKtLiteral(p.value)}\", KCU.getLoopItemString(pass.loopObj[${loopObjIndex - 1}], \"${key.replace("$", "\\$")}\"))"
                } else if (key.startsWith("\$req.")) {
                    "KCU.regExpMatch(\"${KCodeUtils.toKtLiteral(p.value)}\", KCU.getReqString(reqMap, \"${key.replace("$", "\\$")}\"))"
                } else if (key.startsWith("\$resp.")) {
                    "KCU.regExpMatch(\"${KCodeUtils.toKtLiteral(p.value)}\", KCU.getResponseString(respMap, \"${key.replace("$", "\\$")}\"))"
                } else if(key.contains(".\$resp.")) {
                    val gId = key.split(".")[0].drop(1)
                    "KCU.regExpMatch(\"${KCodeUtils.toKtLiteral(p.value)}\", KCU.getResponseString(__map$gId, \"${key.replace("$", "\\$")}\"))"
                } else if (key.startsWith("\$")) {
                    "KCU.regExpMatch(\"${KCodeUtils.toKtLiteral(p.value)}\", KCU.getExpressValue<String>(runtimePool, \"${key.replace("$", "\\$")}\"))"
                } else {
                    "KCU.regExpMatch(\"${KCodeUtils.toKtLiteral(p.value)}\", \"${key.replace("$", "\\$")}\")"
                }
            } else {
                // A non-regex predicate becomes whatever genCondition builds from its key, value
                // and operator.
                expr += genCondition(key, p.value, p.operator)
            }
        }
        // no predicate: the loop runs once, as a do-while whose condition is false
        code += "if (!(${expr.ifEmpty { "false" }})) {\n"
        // isContinue chooses continue over break when the test fails; codeGenDoWhile always passes
        // false.
        code += if (isContinue) {
            "continue\n"
        } else {
            "break\n"
        }
        code += "}\n"
        return code
    }

}
