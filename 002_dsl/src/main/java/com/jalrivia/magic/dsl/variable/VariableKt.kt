/*
 * Flattens API parameter definitions into a list of Variable, depth first. Each parameter comes
 * first, then its nested properties, found recursively. Paths start at "$req". Array levels use
 * ".#name" and other levels use ".name". Descendants of an array level are marked inArray, which
 * turns off their required check.
 */
@file:JvmName("VariableKt")

package com.jalrivia.magic.dsl.variable

import com.jalrivia.magic.dsl.data.ApixParameter
import com.jalrivia.magic.dsl.data.ApixProperty
import com.jalrivia.magic.dsl.data.toKtType

fun getParameterVariables(plist: List<ApixParameter>): List<Variable> {
    val vars = mutableListOf<Variable>()
    plist.forEach { p ->
        var exp = "\$req"
        // Body parameters map to "$req.data" with no name added. Otherwise, in="query" and
        // name="id" give "$req.query.id", and an array parameter "tags" gives "$req.query.#tags".
        exp += if (p.`in` == "body") {
            ".data"
        } else {
            ".${p.`in`}"
        }

        if (p.`in` == "body") {
            // pass
        } else if (p.type == "array") {
            exp += ".#${p.name}"
        } else {
            exp += ".${p.name}"
        }

        val v = Variable(
            express = exp,
            default = p.default,
            required = p.required,
            dataType = p.type.toKtType(),
            name = p.name
        )
        // The parent is added before its children, so the list is in preorder.
        vars.add(v)
        // 获取属性及其子属性的变量
        if (p.type == "array" && p.schema.children.isNotEmpty()) {
            // Array parameters recurse over schema.children, and object parameters recurse over
            // the values of schema.properties. Other types add only themselves.
            p.schema.children.forEach { c ->
                val vars1 = getPropertiesVariables(c, v)
                vars.addAll(vars1)
            }
        }

        if (p.type == "object" && p.schema.properties.isNotEmpty()) {
            p.schema.properties.forEach { c ->
                val vars1 = getPropertiesVariables(c.value, v)
                vars.addAll(vars1)
            }
        }
    }

    return vars
}

/**
 * Builds the property's path from the parent's express. It sets inArray when the parent's dataType
 * equals "Array" or the parent is itself inArray, so the flag carries down to every deeper level.
 */
private fun getPropertiesVariables(prop: ApixProperty, parent: Variable): List<Variable> {
    val vars = mutableListOf<Variable>()
    // 变量
    val v = Variable(
        express = if (prop.type == "array") {
            "${parent.express}.#${prop.name}"
        } else {
            "${parent.express}.${prop.name}"
        },
        default = prop.default,
        required = prop.required,
        dataType = prop.type.toKtType(),
        name = prop.name,
        parent = parent,
        inArray = parent.dataType == "Array" || parent.inArray
    )
    vars.add(v)

    // 获取属性及其子属性的变量
    if (prop.type == "array" && prop.children.isNotEmpty()) {
        // This recursion mirrors getParameterVariables, but it reads the property's own children
        // and properties rather than a schema.
        prop.children.forEach { c ->
            val vars1 = getPropertiesVariables(c, v)
            vars.addAll(vars1)
        }
    }

    if (prop.type == "object" && prop.properties.isNotEmpty()) {
        prop.properties.forEach { c ->
            val vars1 = getPropertiesVariables(c.value, v)
            vars.addAll(vars1)
        }
    }

    // Holds this property followed by all of its descendants, in preorder.
    return vars
}
