/*
 * Builds Kotlin source text for boolean conditions out of a key, a value and an operator string.
 * Each op function turns its operands into expressions through one of the oper helpers, then joins
 * them with a comparison or a KCU call. The generated text names pass, reqMap, respMap,
 * runtimePool and __map variables, so it only compiles where those exist. Keys beginning with "$"
 * become lookups, and every "$" is escaped so it stays literal inside the generated string. Only
 * the modulo builders read op.
 */
package com.jalrivia.magic.dsl.util

/**
 * Compares the string forms of both sides, e.g. key "$req.a" and value "1" give
 * KCU.getReqString(reqMap, "\$req.a") == "1".
 */
fun opEqual(key: String, value: String, op: String): String {
    val leftOp = oper(key)
    val rightOp = oper(value)
    return "${leftOp} == ${rightOp}"
}

fun opNotEqual(key: String, value: String, op: String): String {
    val leftOp = oper(key)
    val rightOp = oper(value)
    return "${leftOp} != ${rightOp}"
}

/**
 * Removing "%" from op leaves the divisor text, which is pasted in as is, e.g. op "%3", key
 * "$req.n", value "1" give KCU.getReqInt(reqMap, "\$req.n")%3 == ("1".toIntOrNull() ?: 0).
 */
fun opModEqual(key: String, value: String, op: String): String {
    val leftOp = operMod(key)
    val rightOp = operMod(value)
    val modOp = op.replace("%", "")
    return "${leftOp}%${modOp} == ${rightOp}"
}

fun opModNotEqual(key: String, value: String, op: String): String {
    val leftOp = operMod(key)
    val rightOp = operMod(value)
    // Here the prefix removed is "!%", so op "!%2" leaves the divisor 2.
    val modOp = op.replace("!%", "")
    return "${leftOp}%${modOp} != ${rightOp}"
}

/**
 * Both sides go through KCU.parseFloatSimple before the comparison, so they are not compared as
 * strings; the three builders after this one differ only in the operator.
 */
fun opGreaterThan(key: String, value: String, op: String): String {
    val leftOp = "KCU.parseFloatSimple(${oper(key)})"
    val rightOp = "KCU.parseFloatSimple(${oper(value)})"
    return "${leftOp} > ${rightOp}"
}

fun opGreaterThanEqual(key: String, value: String, op: String): String {
    val leftOp = "KCU.parseFloatSimple(${oper(key)})"
    val rightOp = "KCU.parseFloatSimple(${oper(value)})"
    return "${leftOp} >= ${rightOp}"
}

fun opLessThan(key: String, value: String, op: String): String {
    val leftOp = "KCU.parseFloatSimple(${oper(key)})"
    val rightOp = "KCU.parseFloatSimple(${oper(value)})"
    return "${leftOp} < ${rightOp}"
}

fun opLessThanEqual(key: String, value: String, op: String): String {
    val leftOp = "KCU.parseFloatSimple(${oper(key)})"
    val rightOp = "KCU.parseFloatSimple(${oper(value)})"
    return "${leftOp} <= ${rightOp}"
}

/**
 * The key is one string value and the value is the array; operArray gives the text null for a
 * plain word, so value "a" yields KCU.itemInArray(..., null).
 */
fun opIn(key: String, value: String, op: String): String {
    val leftOp = oper(key)
    val rightOp = operArray(value)
    return "KCU.itemInArray(${leftOp}, ${rightOp})"
}

fun opNotIn(key: String, value: String, op: String): String {
    val leftOp = oper(key)
    val rightOp = operArray(value)
    return "!KCU.itemInArray(${leftOp}, ${rightOp})"
}

/**
 * The roles are the reverse of opIn: the key supplies the array and the value supplies the item
 * looked for.
 */
fun opInclude(key: String, value: String, op: String): String {
    val leftOp = operArray(key)
    val rightOp = oper(value)
    return "KCU.arrayContainsItem(${leftOp}, ${rightOp})"
}

fun opNotInclude(key: String, value: String, op: String): String {
    val leftOp = operArray(key)
    val rightOp = oper(value)
    return "!KCU.arrayContainsItem(${leftOp}, ${rightOp})"
}

/**
 * The value is ignored. For a plain key that is not a JSON object, operObj returns the text null,
 * so the condition becomes null == null.
 */
fun opNull(key: String, value: String, op: String): String {
    val leftOp = operObj(key)
    return "${leftOp} == null"
}

fun opNotNull(key: String, value: String, op: String): String {
    val leftOp = operObj(key)
    return "${leftOp} != null"
}

/**
 * Unlike the oper helpers, this passes the escaped key itself to KCU with runtimePool, whatever
 * its prefix; the value is ignored, as in the five builders below.
 */
fun opEmptyString(key: String, value: String, op: String): String {
    return "KCU.isEmptyString(runtimePool, \"${key.replace("\$", "\\$")}\")"
}

fun opNotEmptyString(key: String, value: String, op: String): String {
    return "!KCU.isEmptyString(runtimePool, \"${key.replace("\$", "\\$")}\")"
}

fun opEmptyArray(key: String, value: String, op: String): String {
    return "KCU.isEmptyArray(runtimePool, \"${key.replace("\$", "\\$")}\")"
}

fun opNotEmptyArray(key: String, value: String, op: String): String {
    return "!KCU.isEmptyArray(runtimePool, \"${key.replace("\$", "\\$")}\")"
}

fun opNil(key: String, value: String, op: String): String {
    return "KCU.isNil(runtimePool, \"${key.replace("\$", "\\$")}\")"
}

fun opNotNil(key: String, value: String, op: String): String {
    return "!KCU.isNil(runtimePool, \"${key.replace("\$", "\\$")}\")"
}

/**
 * operBool returns the literal false for a key from no known source, which makes this condition
 * false == true.
 */
fun opTrue(key: String, value: String, op: String): String {
    val leftOp = operBool(key)
    return "${leftOp} == true"
}

fun opFalse(key: String, value: String, op: String): String {
    val leftOp = operBool(key)
    return "${leftOp} == false"
}

/**
 * The order of branches matters. "$mqtt" and "$loopitem" are tested before the catch-all "$"
 * branch, and "$resp." before ".$resp.". Any other "$" key reads runtimePool, and a key without
 * "$" becomes a quoted literal.
 */
fun oper(key: String): String {
    return when {
        key.startsWith("\$mqtt") -> "KCU.getMQTTString(pass.mqttObj, \"${key.replace("\$", "\\$")}\")"
        // For "$loopitem2.name" the text before "." ends in 2, giving pass.loopObj[1]. For
        // "$loopitem.name" the last character is "m", which is not a digit, so level 1 gives
        // loopObj[0].
        key.startsWith("\$loopitem") -> {
            // the last character before the first '.' selects the (1-based) loop level
            val index = key.substringBefore(".").takeLast(1).toIntOrNull()
            "KCU.getLoopItemString(pass.loopObj[${(index ?: 1) - 1}], \"${key.replace("\$", "\\$")}\")"
        }
        key.startsWith("\$req.") -> "KCU.getReqString(reqMap, \"${key.replace("\$", "\\$")}\")"
        key.startsWith("\$resp.") -> "KCU.getResponseString(respMap, \"${key.replace("\$", "\\$")}\")"
        key.contains(".\$resp.") -> {
            // For "$g1.$resp.x" the first dot segment is "$g1"; dropping the "$" gives __mapg1 as
            // the map read.
            val gId = key.split(".")[0].drop(1)
            "KCU.getResponseString(__map${gId}, \"${key.replace("\$", "\\$")}\")"
        }
        key.startsWith("\$") -> "KCU.getExpressValue<String>(runtimePool, \"${key.replace("\$", "\\$")}\")"
        else -> "\"${key.replace("\$", "\\$")}\""
    }
}

/**
 * Mirrors oper with Int getters but has no runtimePool branch. Any other key, "$" keys included,
 * is parsed from its literal text at run time, with 0 when it is not a number: "7" gives 7, "abc"
 * gives 0.
 */
fun operMod(key: String): String {
    return when {
        key.startsWith("\$mqtt") -> "KCU.getMQTTInt(pass.mqttObj, \"${key.replace("\$", "\\$")}\")"
        key.startsWith("\$loopitem") -> {
            val index = key.substringBefore(".").takeLast(1).toIntOrNull()
            "KCU.getLoopItemInt(pass.loopObj[${(index ?: 1) - 1}], \"${key.replace("\$", "\\$")}\")"
        }
        key.startsWith("\$req.") -> "KCU.getReqInt(reqMap, \"${key.replace("\$", "\\$")}\")"
        key.startsWith("\$resp.") -> "KCU.getResponseInt(respMap, \"${key.replace("\$", "\\$")}\")"
        key.contains(".\$resp.") -> {
            val gId = key.split(".")[0].drop(1)
            "KCU.getResponseInt(__map${gId}, \"${key.replace("\$", "\\$")}\")"
        }
        else -> "(\"${key.replace("\$", "\\$")}\".toIntOrNull() ?: 0)"
    }
}

/**
 * Bracketed text becomes a list parsed from the literal only when isJsonArray accepts it;
 * everything else outside the listed sources yields the text null.
 */
fun operArray(key: String): String {
    return when {
        key.startsWith("\$mqtt") -> "KCU.getMQTTArray(pass.mqttObj, \"${key.replace("\$", "\\$")}\")"
        key.startsWith("\$loopitem") -> {
            val index = key.substringBefore(".").takeLast(1).toIntOrNull()
            "KCU.getLoopItemArray(pass.loopObj[${(index ?: 1) - 1}], \"${key.replace("\$", "\\$")}\")"
        }
        key.startsWith("\$req.") -> "KCU.getReqArray(reqMap, \"${key.replace("\$", "\\$")}\")"
        key.startsWith("\$resp.") -> "KCU.getResponseArray(respMap, \"${key.replace("\$", "\\$")}\")"
        key.contains(".\$resp.") -> {
            val gId = key.split(".")[0].drop(1)
            "KCU.getResponseArray(__map${gId}, \"${key.replace("\$", "\\$")}\")"
        }
        (key.startsWith("[") && key.endsWith("]")) -> if (key.isJsonArray()) "\"${key.replace("\$", "\\$")}\".toObj<List<Any?>>()" else "null"
        else -> "null"
    }
}

/**
 * Request keys use KCU.getReqValue rather than an Object-named getter. Braced text is parsed as a
 * map only when isJsonObject accepts it; anything else unmatched yields null.
 */
fun operObj(key: String): String {
    return when {
        key.startsWith("\$mqtt") -> "KCU.getMQTTObject(pass.mqttObj, \"${key.replace("\$", "\\$")}\")"
        key.startsWith("\$loopitem") -> {
            val index = key.substringBefore(".").takeLast(1).toIntOrNull()
            "KCU.getLoopItemObject(pass.loopObj[${(index ?: 1) - 1}], \"${key.replace("\$", "\\$")}\")"
        }
        key.startsWith("\$req.") -> "KCU.getReqValue(reqMap, \"${key.replace("\$", "\\$")}\")"
        key.startsWith("\$resp.") -> "KCU.getResponseObject(respMap, \"${key.replace("\$", "\\$")}\")"
        key.contains(".\$resp.") -> {
            val gId = key.split(".")[0].drop(1)
            "KCU.getResponseObject(__map${gId}, \"${key.replace("\$", "\\$")}\")"
        }
        (key.startsWith("{") && key.endsWith("}")) -> if (key.isJsonObject()) "\"${key.replace("\$", "\\$")}\".toObj<Map<String, Any?>>()" else "null"
        else -> "null"
    }
}

/**
 * There is no literal branch here, so every key outside the listed sources yields the constant
 * false.
 */
fun operBool(key: String): String {
    return when {
        key.startsWith("\$mqtt") -> "KCU.getMQTTBool(pass.mqttObj, \"${key.replace("\$", "\\$")}\")"
        key.startsWith("\$loopitem") -> {
            val index = key.substringBefore(".").takeLast(1).toIntOrNull()
            "KCU.getLoopItemBool(pass.loopObj[${(index ?: 1) - 1}], \"${key.replace("\$", "\\$")}\")"
        }
        key.startsWith("\$req.") -> "KCU.getReqBool(reqMap, \"${key.replace("\$", "\\$")}\")"
        key.startsWith("\$resp.") -> "KCU.getResponseBool(respMap, \"${key.replace("\$", "\\$")}\")"
        key.contains(".\$resp.") -> {
            val gId = key.split(".")[0].drop(1)
            "KCU.getResponseBool(__map${gId}, \"${key.replace("\$", "\\$")}\")"
        }
        else -> "false"
    }
}
