package com.jalrivia.magic.dsl.variable

import com.jalrivia.magic.dsl.util.SerializableIntf

/**
 * 定义变量
 */
class Variable(
    var express: String = "",
    var default: String = "",
    var required: Boolean = false,
    var dataType: String = "",
    var name: String = "",
    var parent: Variable? = null,
    var inArray: Boolean = false): SerializableIntf<Variable> {

    companion object : SerializableIntf.Factory<Variable>()

    // 当设置了required 字段，但是又没有设置default值时，则是必填
    fun genCheckCode(rand: Int): String {
        /**
         * Members nested under an array get no required check. Only the array variable itself can
         * be checked.
         */
        if (!required || inArray) {
            return ""
        }

        if (default != "") {
            // 设置了默认值时不做必填检查
            return ""
        }

        /**
         * $ is escaped so the generated literal keeps the path as text instead of a template, e.g.
         * $req.query.id becomes \$req.query.id. The rand suffix keeps v names distinct when
         * several generated blocks share a scope.
         */
        var code = "val v${rand} = KCU.getExpressValue<${dataType}>(runtimePool, \"${express.replace("$","\\\$")}\")\n"
        code += "if (v${rand} == nil) {\n"
        code += "call.respond(Result.errorNoData(code = 100002, message = \"${name} 参数必填，请填写后重新发起请求。\"))\n"
        code += "return IllegalArgumentException(\"${name} 参数必填，请填写后重新发起请求。\")\n"
        code += "}\n"
        return code
    }

    fun genDefaultCode(rand: Int): String {
        // With a default, the generated code writes it only when the current value is nil, so a
        // supplied value is kept.
        if (default == "") {
            return ""
        }
        var code = "val v${rand} = KCU.getExpressValue<${dataType}>(runtimePool, \"${express.replace("$","\\\$")}\")\n"
        code += "if (v${rand} == nil) {\n"
        code += "val err0 = KCU.setExpressValue<${dataType}>(runtimePool, \"${express.replace("$","\\\$")}\", \"${default.replace("$","\\\$")}\")\n"
        code += "if (err0 != nil) {\n"
        code += "call.respond(Result.errorNoData(code = 100002, message = \"${name} 默认值赋值失败\"))\n"
        code += "return err0\n"
        code += "}\n"
        code += "}\n"

        return code
    }
}
