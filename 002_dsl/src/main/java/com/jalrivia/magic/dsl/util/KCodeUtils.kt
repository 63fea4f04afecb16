/*
 * Resolves dotted path expressions such as "$req.order.#items[0].id" against nested maps at
 * runtime, and generates Kotlin source text that emits calls such as KCU.getReqArrayCount, named
 * after the resolvers here. Each source family ($mqtt, $loopitem, $req, $resp, and general "$"
 * expressions over a variable pool) has one raw lookup that checks the prefix, strips it and walks
 * the remaining keys. Typed wrappers then coerce that result and fall back to "", 0, 0.0, false or
 * null. A '#'-prefixed key marks an array field; in array context an IntArray of loop positions
 * supplies one index per '#' key, in the order the keys appear. The generators turn ApixProperty
 * trees into assignments and nested for loops whose index variables i, j, … fill those IntArrays,
 * and a JDBC row reader and a few standalone predicates complete the object.
 */
package com.jalrivia.magic.dsl.util

import com.jalrivia.kotlin.common.join
import com.jalrivia.kotlin.common.toTitleUpperCase
import com.jalrivia.magic.dsl.data.ApixData
import com.jalrivia.magic.dsl.data.ApixProperty
import com.jalrivia.magic.dsl.data.ApixSchema
import com.jalrivia.magic.dsl.data.toKtType
import com.jalrivia.magic.dsl.step.BaseStep
import com.jalrivia.magic.dsl.step.DataStep
import java.sql.ResultSet

/**
 * Keeps no state of its own: every member works only on the maps, strings and result sets passed
 * to it.
 */
object KCodeUtils {

    /**
     * Renders the resolved value as text. A missing value gives "", and an array or list gives its
     * first element, so ["a", "b"] becomes "a" and an empty list becomes "".
     */
    fun getMQTTString(m: Any?, expr: String): String {
        val v = getMQTTValue(m, expr) ?: return ""
        return when (v) {
            is Array<*> -> "${v.getOrElse(0) { "" }}"
            is List<*> -> "${v.getOrElse(0) { "" }}"
            else -> "$v"
        }
    }

    /**
     * Parses the value's string form. Anything that is not a whole number, such as "3.0" or "abc",
     * falls back to 0, as does a missing value.
     */
    fun getMQTTInt(m: Any?, expr: String): Int {
        val v = getMQTTValue(m, expr) ?: return 0
        return "$v".toIntOrNull() ?: 0
    }

    /**
     * Uses the same fallback scheme as getMQTTInt but with 0.0; "1e3" parses to 1000.0.
     */
    fun getMQTTFloat(m: Any?, expr: String): Double {
        val v = getMQTTValue(m, expr) ?: return 0.0
        return "$v".toDoubleOrNull() ?: 0.0
    }

    /**
     * Parsing is strict, so only the exact texts "true" and "false" count; "TRUE", "1" or a
     * missing value all give false.
     */
    fun getMQTTBool(m: Any?, expr: String): Boolean {
        val v = getMQTTValue(m, expr) ?: return false
        return "$v".toBooleanStrictOrNull() ?: false
    }

    /**
     * Returns the value only when it is a map, cast to a mutable map with string keys (a cast, not
     * a copy); any other value or a missing one gives null.
     */
    fun getMQTTObject(m: Any?, expr: String): MutableMap<String, Any?>? {
        val v = getMQTTValue(m, expr) ?: return null
        return if (v is Map<*, *>) {
            v as MutableMap<String, Any?>
        } else {
            null
        }
    }

    /**
     * Only a JVM array qualifies here; a List, like any other non-array value, gives null.
     */
    fun getMQTTArray(m: Any?, expr: String): Array<Any?>? {
        val v = getMQTTValue(m, expr) ?: return null
        if (v is Array<*>) {
            return v as Array<Any?>
        } else {
            return null
        }
    }

    /**
     * Entry point for plain $mqtt paths. The expression must start with "$mqtt", and its first
     * dotted segment is dropped, so "$mqtt.data.#list[0].id" walks ["data", "#list[0]", "id"]
     * through getInternalValue. Any other prefix yields null.
     */
    fun getMQTTValue(m: Any?, expr: String): Any? {
        if (!expr.startsWith("\$mqtt")) {
            return null
        }
        val subKeys = expr.split(".").drop(1)
        return getInternalValue(m, subKeys)
    }

    /**
     * Array-context twin of getMQTTString. The path is walked by getInternalArrayValue with
     * indexes supplying positions, then rendered the same way; the Int, Float, Bool, Object and
     * Array variants below mirror their non-array counterparts.
     */
    fun getMQTTArrayString(m: Map<String, Any?>, expr: String, indexes: IntArray): String {
        val v = getMQTTArrayValue(m, expr, indexes) ?: return ""
        return when (v) {
            is Array<*> -> "${v.getOrElse(0) { "" }}"
            is List<*> -> "${v.getOrElse(0) { "" }}"
            else -> v.toString()
        }
    }

    fun getMQTTArrayInt(m: Map<String, Any?>, expr: String, indexes: IntArray): Int {
        val v = getMQTTArrayValue(m, expr, indexes) ?: return 0
        return "$v".toIntOrNull() ?: 0
    }

    fun getMQTTArrayFloat(m: Map<String, Any?>, expr: String, indexes: IntArray): Double {
        val v = getMQTTArrayValue(m, expr, indexes) ?: return 0.0
        return "$v".toDoubleOrNull() ?: 0.0
    }

    fun getMQTTArrayBool(m: Map<String, Any?>, expr: String, indexes: IntArray): Boolean {
        val v = getMQTTArrayValue(m, expr, indexes) ?: return false
        return "$v".toBooleanStrictOrNull() ?: false
    }

    fun getMQTTArrayObject(m: Map<String, Any?>, expr: String, indexes: IntArray): MutableMap<String, Any?>? {
        val v = getMQTTArrayValue(m, expr, indexes) ?: return null
        return if (v is Map<*, *>) {
            v as MutableMap<String, Any?>
        } else {
            null
        }
    }

    fun getMQTTArrayArray(m: Map<String, Any?>, expr: String, indexes: IntArray): Array<Any?>? {
        val v = getMQTTArrayValue(m, expr, indexes) ?: return null
        if (v is Array<*>) {
            return v as Array<Any?>
        } else {
            return null
        }
    }

    /**
     * Each '#'-prefixed segment consumes the next entry of indexes in order, so
     * "$mqtt.#rows.#cells.v" with intArrayOf(1, 2) reads rows[1].cells[2].v.
     */
    fun getMQTTArrayValue(m: Map<String, Any?>, expr: String, indexes: IntArray): Any? {
        if (!expr.startsWith("\$mqtt")) {
            return null
        }
        val subKeys = expr.split(".").drop(1)
        return getInternalArrayValue(m, subKeys, indexes)
    }

    /**
     * The loop-item family mirrors the $mqtt family, with the same coercions and fallbacks, but
     * its expressions must start with "$loopitem".
     */
    fun getLoopItemString(m: Any?, expr: String): String {
        val v = getLoopItem(m, expr) ?: return ""
        return when (v) {
            is Array<*> -> "${v.getOrElse(0) { "" }}"
            is List<*> -> "${v.getOrElse(0) { "" }}"
            else -> v.toString()
        }
    }

    fun getLoopItemInt(m: Any?, expr: String): Int {
        val v = getLoopItem(m, expr) ?: return 0
        return "$v".toIntOrNull() ?: 0
    }

    fun getLoopItemFloat(m: Any?, expr: String): Double {
        val v = getLoopItem(m, expr) ?: return 0.0
        return "$v".toDoubleOrNull() ?: 0.0
    }

    fun getLoopItemBool(m: Any?, expr: String): Boolean {
        val v = getLoopItem(m, expr) ?: return false
        return "$v".toBooleanStrictOrNull() ?: false
    }

    fun getLoopItemObject(m: Any?, expr: String): MutableMap<String, Any?>? {
        val v = getLoopItem(m, expr) ?: return null
        return if (v is Map<*, *>) {
            v as MutableMap<String, Any?>
        } else {
            null
        }
    }

    fun getLoopItemArray(m: Any?, expr: String): Array<Any?>? {
        val v = getLoopItem(m, expr) ?: return null
        if (v is Array<*>) {
            return v as Array<Any?>
        } else {
            return null
        }
    }

    /**
     * A numbered prefix such as "$loopitem2" also passes, because only the start of the text is
     * compared. The whole first segment is dropped either way, and the generated code passes the
     * loop object chosen from that number as m.
     */
    fun getLoopItem(m: Any?, expr: String): Any? {
        if (!expr.startsWith("\$loopitem")) {
            return null
        }
        val subKeys = expr.split(".").drop(1)
        return getInternalValue(m, subKeys)
    }

    fun getLoopArrayString(m: Map<String, Any?>, expr: String, indexes: IntArray): String {
        val v = getLoopArrayValue(m, expr, indexes) ?: return ""
        return when (v) {
            is Array<*> -> "${v.getOrElse(0) { "" }}"
            is List<*> -> "${v.getOrElse(0) { "" }}"
            else -> v.toString()
        }
    }

    fun getLoopArrayInt(m: Map<String, Any?>, expr: String, indexes: IntArray): Int {
        val v = getLoopArrayValue(m, expr, indexes) ?: return 0
        return "$v".toIntOrNull() ?: 0
    }

    fun getLoopArrayFloat(m: Map<String, Any?>, expr: String, indexes: IntArray): Double {
        val v = getLoopArrayValue(m, expr, indexes) ?: return 0.0
        return "$v".toDoubleOrNull() ?: 0.0
    }

    fun getLoopArrayBool(m: Map<String, Any?>, expr: String, indexes: IntArray): Boolean {
        val v = getLoopArrayValue(m, expr, indexes) ?: return false
        return "$v".toBooleanStrictOrNull() ?: false
    }

    fun getLoopArrayObject(m: Map<String, Any?>, expr: String, indexes: IntArray): MutableMap<String, Any?>? {
        val v = getLoopArrayValue(m, expr, indexes) ?: return null
        return if (v is Map<*, *>) {
            v as MutableMap<String, Any?>
        } else {
            null
        }
    }

    fun getLoopArrayArray(m: Map<String, Any?>, expr: String, indexes: IntArray): Array<Any?>? {
        val v = getLoopArrayValue(m, expr, indexes) ?: return null
        if (v is Array<*>) {
            return v as Array<Any?>
        } else {
            return null
        }
    }

    /**
     * Array-context loop lookup. It uses the same index rule as getMQTTArrayValue.
     */
    fun getLoopArrayValue(m: Map<String, Any?>, expr: String, indexes: IntArray): Any? {
        if (!expr.startsWith("\$loopitem")) {
            return null
        }
        val subKeys = expr.split(".").drop(1)
        return getInternalArrayValue(m, subKeys, indexes)
    }

    /**
     * The request family uses the same rendering and fallbacks as the other families, resolved
     * through getReqValue.
     */
    fun getReqString(m: Map<String, Any?>, expr: String): String {
        val v = getReqValue(m, expr) ?: return ""
        return when (v) {
            is Array<*> -> "${v.getOrElse(0) { "" }}"
            is List<*> -> "${v.getOrElse(0) { "" }}"
            else -> v.toString()
        }
    }

    fun getReqInt(m: Map<String, Any?>, expr: String): Int {
        val v = getReqValue(m, expr) ?: return 0
        return "$v".toIntOrNull() ?: 0
    }

    fun getReqFloat(m: Map<String, Any?>, expr: String): Double {
        val v = getReqValue(m, expr) ?: return 0.0
        return "$v".toDoubleOrNull() ?: 0.0
    }

    fun getReqBool(m: Map<String, Any?>, expr: String): Boolean {
        val v = getReqValue(m, expr) ?: return false
        return "$v".toBooleanStrictOrNull() ?: false
    }

    fun getReqObject(m: Map<String, Any?>, expr: String): MutableMap<String, Any?>? {
        val v = getReqValue(m, expr) ?: return null
        return if (v is Map<*, *>) {
            v as MutableMap<String, Any?>
        } else {
            null
        }
    }

    fun getReqArray(m: Map<String, Any?>, expr: String): Array<Any?>? {
        val v = getReqValue(m, expr) ?: return null
        if (v is Array<*>) {
            return v as Array<Any?>
        } else {
            return null
        }
    }

    /**
     * Accepts any expression starting with "$req" and drops its first segment, so "$req.user.name"
     * reads m["user"]["name"].
     */
    fun getReqValue(m: Map<String, Any?>, expr: String): Any? {
        if (!expr.startsWith("\$req")) {
            return null
        }
        val subKeys = expr.split(".").drop(1)
        return getInternalValue(m, subKeys)
    }

    /**
     * The response family uses the same coercions. The map and the keys to walk come from
     * getResponseMapChildrenKeys, so both "$resp.…" and "X.$resp.…" forms work.
     */
    fun getResponseString(m: Map<String, Any?>, expr: String): String {
        val v = getResponseValue(m, expr) ?: return ""
        return when (v) {
            is Array<*> -> "${v.getOrElse(0) { "" }}"
            is List<*> -> "${v.getOrElse(0) { "" }}"
            else -> v.toString()
        }
    }

    fun getResponseInt(m: Map<String, Any?>, expr: String): Int {
        val v = getResponseValue(m, expr) ?: return 0
        return "$v".toIntOrNull() ?: 0
    }

    fun getResponseFloat(m: Map<String, Any?>, expr: String): Double {
        val v = getResponseValue(m, expr) ?: return 0.0
        return "$v".toDoubleOrNull() ?: 0.0
    }

    fun getResponseBool(m: Map<String, Any?>, expr: String): Boolean {
        val v = getResponseValue(m, expr) ?: return false
        return "$v".toBooleanStrictOrNull() ?: false
    }

    fun getResponseObject(m: Map<String, Any?>, expr: String): MutableMap<String, Any?>? {
        val v = getResponseValue(m, expr) ?: return null
        return if (v is Map<*, *>) {
            v as MutableMap<String, Any?>
        } else {
            null
        }
    }

    fun getResponseArray(m: Map<String, Any?>, expr: String): Array<Any?>? {
        val v = getResponseValue(m, expr) ?: return null
        if (v is Array<*>) {
            return v as Array<Any?>
        } else {
            return null
        }
    }

    /**
     * Converts each element to its string form, so [1, null] becomes ["1", "null"]. A value that
     * is neither an array nor a list gives an empty array, while a missing one gives null.
     */
    fun getResponseStringArray(m: Map<String, Any?>, expr: String): Array<String>? {
        val v = getResponseValue(m, expr) ?: return null
        if (v is Array<*>) {
            return v.map { "$it" }.toTypedArray()
        } else if (v is List<*>) {
            return v.map { "$it" }.toTypedArray()
        } else {
            return arrayOf()
        }
    }

    /**
     * Elements that are not whole-number text become 0, so ["7", "x", 2.5] gives [7, 0, 0].
     */
    fun getResponseIntArray(m: Map<String, Any?>, expr: String): Array<Int>? {
        val v = getResponseValue(m, expr) ?: return null
        if (v is Array<*>) {
            return v.map { "$it".toIntOrNull() ?: 0 }.toTypedArray()
        } else if (v is List<*>) {
            return v.map { "$it".toIntOrNull() ?: 0 }.toTypedArray()
        } else {
            return arrayOf()
        }
    }

    /**
     * Parses each element as a double with 0.0 for failures. It keeps the same empty-versus-null
     * rule as getResponseStringArray.
     */
    fun getResponseFloatArray(m: Map<String, Any?>, expr: String): Array<Double>? {
        val v = getResponseValue(m, expr) ?: return null
        if (v is Array<*>) {
            return v.map { "$it".toDoubleOrNull() ?: 0.0 }.toTypedArray()
        } else if (v is List<*>) {
            return v.map { "$it".toDoubleOrNull() ?: 0.0 }.toTypedArray()
        } else {
            return arrayOf()
        }
    }

    /**
     * Parses each element strictly, so only "true" gives true: [true, "yes"] becomes [true,
     * false].
     */
    fun getResponseBooleanArray(m: Map<String, Any?>, expr: String): Array<Boolean>? {
        val v = getResponseValue(m, expr) ?: return null
        if (v is Array<*>) {
            return v.map { "$it".toBooleanStrictOrNull() ?: false }.toTypedArray()
        } else if (v is List<*>) {
            return v.map { "$it".toBooleanStrictOrNull() ?: false }.toTypedArray()
        } else {
            return arrayOf()
        }
    }

    /**
     * Lets getResponseMapChildrenKeys pick the map and the remaining keys. This covers both
     * "$resp.a", read against m itself, and "$3.$resp.a", read against m["$resp"]; when neither
     * form applies, the result is null.
     */
    fun getResponseValue(m: Map<String, Any?>, expr: String): Any? {
        val (subKeys, m, ok) = getResponseMapChildrenKeys(m, expr)
        if(!ok) {
            return null
        }
        return getInternalValue(m, subKeys)
    }

    /**
     * Request array family: getReqArrayValue resolves the path with loop positions, then the usual
     * coercions and fallbacks apply.
     */
    fun getReqArrayString(m: Map<String, Any?>, expr: String, indexes: IntArray): String {
        val v = getReqArrayValue(m, expr, indexes) ?: return ""
        return when (v) {
            is Array<*> -> "${v.getOrElse(0) { "" }}"
            is List<*> -> "${v.getOrElse(0) { "" }}"
            else -> v.toString()
        }
    }

    fun getReqArrayInt(m: Map<String, Any?>, expr: String, indexes: IntArray): Int {
        val v = getReqArrayValue(m, expr, indexes) ?: return 0
        return "$v".toIntOrNull() ?: 0
    }

    fun getReqArrayFloat(m: Map<String, Any?>, expr: String, indexes: IntArray): Double {
        val v = getReqArrayValue(m, expr, indexes) ?: return 0.0
        return "$v".toDoubleOrNull() ?: 0.0
    }

    fun getReqArrayBool(m: Map<String, Any?>, expr: String, indexes: IntArray): Boolean {
        val v = getReqArrayValue(m, expr, indexes) ?: return false
        return "$v".toBooleanStrictOrNull() ?: false
    }

    fun getReqArrayObject(m: Map<String, Any?>, expr: String, indexes: IntArray): MutableMap<String, Any?>? {
        val v = getReqArrayValue(m, expr, indexes) ?: return null
        return if (v is Map<*, *>) {
            v as MutableMap<String, Any?>
        } else {
            null
        }
    }

    fun getReqArrayArray(m: Map<String, Any?>, expr: String, indexes: IntArray): Array<Any?>? {
        val v = getReqArrayValue(m, expr, indexes) ?: return null
        if (v is Array<*>) {
            return v as Array<Any?>
        } else {
            return null
        }
    }

    /**
     * Unlike getReqValue, the prefix must include the dot: "$req.#items.name" passes, while a bare
     * "$req" does not.
     */
    fun getReqArrayValue(m: Map<String, Any?>, expr: String, indexes: IntArray): Any? {
        if (!expr.startsWith("\$req.")) {
            return null
        }
        val subKeys = expr.split(".").drop(1)
        return getInternalArrayValue(m, subKeys, indexes)
    }

    /**
     * Response array family: getResponseArrayValue resolves the path with loop positions, then the
     * usual coercions and fallbacks apply.
     */
    fun getResponseArrayString(m: Map<String, Any?>, expr: String, indexes: IntArray): String {
        val v = getResponseArrayValue(m, expr, indexes) ?: return ""
        return when (v) {
            is Array<*> -> "${v.getOrElse(0) { "" }}"
            is List<*> -> "${v.getOrElse(0) { "" }}"
            else -> v.toString()
        }
    }

    fun getResponseArrayInt(m: Map<String, Any?>, expr: String, indexes: IntArray): Int {
        val v = getResponseArrayValue(m, expr, indexes) ?: return 0
        return "$v".toIntOrNull() ?: 0
    }

    fun getResponseArrayFloat(m: Map<String, Any?>, expr: String, indexes: IntArray): Double {
        val v = getResponseArrayValue(m, expr, indexes) ?: return 0.0
        return "$v".toDoubleOrNull() ?: 0.0
    }

    fun getResponseArrayBool(m: Map<String, Any?>, expr: String, indexes: IntArray): Boolean {
        val v = getResponseArrayValue(m, expr, indexes) ?: return false
        return "$v".toBooleanStrictOrNull() ?: false
    }

    fun getResponseArrayObject(m: Map<String, Any?>, expr: String, indexes: IntArray): MutableMap<String, Any?>? {
        val v = getResponseArrayValue(m, expr, indexes) ?: return null
        return if (v is Map<*, *>) {
            v as MutableMap<String, Any?>
        } else {
            null
        }
    }

    fun getResponseArrayArray(m: Map<String, Any?>, expr: String, indexes: IntArray): Array<Any?>? {
        val v = getResponseArrayValue(m, expr, indexes) ?: return null
        if (v is Array<*>) {
            return v as Array<Any?>
        } else {
            return null
        }
    }

    /**
     * Resolves the map and the keys like getResponseValue, then walks them with loop positions. It
     * returns null when the expression is not a response path.
     */
    fun getResponseArrayValue(m: Map<String, Any?>, expr: String, indexes: IntArray): Any? {
        val (subKeys, m, ok) = getResponseMapChildrenKeys(m, expr)
        if(!ok) {
            return null
        }
        return getInternalArrayValue(m, subKeys, indexes)
    }

    /**
     * Reads from a variable pool by expression. The leading "$" is dropped and the rest split on
     * dots, so "$order.#items[1].price" looks up src["order"], then element 1 of its "items", then
     * "price". A failed lookup gives null when permitNil is set, and otherwise the zero value for
     * String, Int, Boolean or Double, or null for other types. A found value is converted by
     * parseValue.
     */
    inline fun <reified T : Any> getExpressValue(src: MutableMap<String, Any?>, expr: String, permitNil: Boolean = false): T? {
        if (!expr.startsWith("$")) {
            return null
        }

        val exp = expr.drop(1)
        val tokens = exp.split(".")
        val (v, err) = getValueByTokens(src, tokens)
        // The simple class name selects the fallback in getBaseDefaultValue, for example "Int" for
        // T = Int.
        val type = T::class.simpleName ?: "String"
        if (err != null) {
            return if (permitNil) {
                null
            } else {
                getBaseDefaultValue(v, type) as T?
            }
        } else {
            // parseValue reports an error only for types it does not convert, such as Any.
            // getBaseDefaultValue then returns that value unchanged for such names, so the found
            // value is kept.
            val ( v2, err2 ) = parseValue<T>(v)
            return if (err2 != null) {
                if (permitNil) {
                    v2
                } else {
                    getBaseDefaultValue(v2, type) as T?
                }
            } else {
                v2
            }
        }
    }

    /**
     * Writes a value into the pool at the expression's path and returns any failure instead of
     * throwing. The value first goes through parseValue for T, whose error is ignored, so a value
     * that is already a T passes through as is.
     */
    inline fun <reified T : Any> setExpressValue(src: MutableMap<String, Any?>, expr: String, value: T?): Throwable? {
        if (!expr.startsWith("$")) {
            return IllegalArgumentException("设置失败，表达式 $expr 不符合规范")
        }

        val exp = expr.drop(1)
        val tokens = exp.split(".")
        val (v2) = parseValue<T>(value)
        return setValueByTokens(src, tokens, v2)
    }

    /**
     * Rejects an empty token list before anything is written.
     */
    fun setValueByTokens(src: MutableMap<String, Any?>, tokens: List<String>, value: Any?): Throwable? {
        if (tokens.isEmpty()) {
            return IllegalArgumentException("Tokens 为空")
        }
        return setValueInVariablePool(src, tokens, value)
    }

    /**
     * Walks the tokens from src and creates an empty mutable map for each missing intermediate
     * key, so ["a", "b"] on an empty pool yields {a: {b: value}}. A '#' token writes the value
     * under its name without the '#' in the current map and stays on that map; it accepts only an
     * array, a list or null. Each token must be non-empty, because its first character is read.
     */
    fun setValueInVariablePool(src: MutableMap<String, Any?>, tokens: List<String>, value: Any?): Throwable? {
        var preV: Any? = src
        tokens.forEachIndexed { i, t ->
            val vMap = preV as? MutableMap<String, Any?> ?: return RuntimeException("找不到下一个节点")
            if (t[0] == '#') {
                value?.let {
                    if (it is Array<*> || it is List<*>) {
                        vMap[t.drop(1)] = value
                    } else {
                        return RuntimeException("被设置的值不是数组")
                    }
                } ?: let {
                    vMap[t.drop(1)] = null
                }
            } else {
                if (i == tokens.size - 1) {
                    vMap[t] = value
                } else {
                    // Only missing or null entries are replaced with a new map. An existing map is
                    // kept, so its sibling keys survive.
                    if (vMap[t] == null) {
                        vMap[t] = mutableMapOf<String, Any?>()
                    }
                    preV = vMap[t]
                }
            }
        }

        return null
    }

    /**
     * An empty token list is an error, rather than returning the pool itself.
     */
    fun getValueByTokens(src: MutableMap<String, Any?>, tokens: List<String>): Pair<Any?, Throwable?> {
        if (tokens.isEmpty()) {
            return Pair(null, RuntimeException("Token 列表为空"))
        }
        return getValueInVariablePool(src, tokens)
    }

    /**
     * Resolves the tokens one at a time through getValueByToken and stops at the first failure.
     * The error text carries the tokens consumed so far, joined without separators, so a failure
     * at "b" in ["a", "b"] reports "ab".
     */
    fun getValueInVariablePool(src: MutableMap<String, Any?>, tokens: List<String>): Pair<Any?, Throwable?> {
        var vars: Any? = src
        var tokenStr = ""
        tokens.forEach { t ->
            tokenStr += t
            val (v, err) = getValueByToken(vars, t)
            if (err != null) {
                return Pair(null, RuntimeException("报错 Token: [pos = $tokenStr, err = $err]"))
            }
            vars = v
        }

        return Pair(vars, null)
    }

    /**
     * Resolves one token against a map. "#name[2]" takes element 2 of the array or list stored
     * under name, while "#name" or a plain key takes the stored value. An absent key is an error,
     * but a key present with a null value succeeds with null. An empty token, a null variable or a
     * non-map variable are also errors.
     */
    fun getValueByToken(variable: Any?, token: String): Pair<Any?, Throwable?> {
        if (token == "") {
            return Pair(null, RuntimeException("Token 为空"))
        }
        variable?.let {
            if (it !is Map<*, *>) {
                return Pair(null, RuntimeException("找不到下一个节点"))
            }
            val vMap = it as Map<String, Any?>
            if (token[0] == '#') {
                if (token.contains("[") && token.contains("]")) {
                    // The index is whatever sits between the first '[' and the following ']', so
                    // "#a[x]" fails as non-numeric.
                    val index = token.substringAfter("[").substringBefore("]").toIntOrNull()
                        ?: return Pair(null, RuntimeException("数组下标并非是一个数字"))
                    val t = token.drop(1).substringBefore("[")
                    val arr = vMap[t]
                    return getValueFromArray(arr, index)
                } else {
                    val t = token.drop(1)
                    return if (vMap.containsKey(t)) {
                        Pair(vMap[t], null)
                    } else {
                        Pair(null, RuntimeException("未找到该值"))
                    }
                }
            } else {
                return if (vMap.containsKey(token)) {
                    Pair(vMap[token], null)
                } else {
                    Pair(null, RuntimeException("未找到该值"))
                }
            }
        } ?: let {
            return Pair(null, RuntimeException("找不到下一个节点"))
        }
    }

    /**
     * Out-of-range indexes, including negative ones, become an error through getOrElse. A non-null
     * value that is neither an array nor a list yields success with a null value, not an error.
     */
    fun getValueFromArray(arr: Any?, index: Int): Pair<Any?, Throwable?> {
        arr?.let {
            var v: Any? = null
            if (arr is Array<*>) {
                v = arr.getOrElse(index) { return Pair(null, RuntimeException("数组下标越界")) }
            } else if (arr is List<*>) {
                v = arr.getOrElse(index) { return Pair(null, RuntimeException("数组下标越界")) }
            }
            return Pair(v, null)
        } ?: kotlin.run {
            return Pair(null, RuntimeException("数组为 null"))
        }
    }

    /**
     * Converts to the reified target type through the value's string form. Whole-number types
     * parse as Long and then narrow, so "42" gives 42, "3.5" gives 0, and 70000 as Short wraps to
     * 4464; Float and Double parse as Double. Boolean is lenient, so "true" in any letter case
     * gives true and everything else gives false. Other types go through a safe cast and are
     * always paired with an error. Null input gives null with no error.
     */
    inline fun <reified T : Any> parseValue(v: Any?): Pair<T?, Throwable?> {
        v?.let {
            return when (T::class) {
                Int::class, Long::class, Short::class, Byte::class -> {
                    val n = "${v}".toLongOrNull() ?: 0L
                    // The inner when picks the narrowing by target class; Int is the remaining
                    // case.
                    Pair((when (T::class) { Long::class -> n; Short::class -> n.toShort(); Byte::class -> n.toByte(); else -> n.toInt() }) as? T, null)
                }

                Float::class, Double::class -> {
                    val d = "${v}".toDoubleOrNull() ?: 0.0
                    Pair((if (T::class == Float::class) d.toFloat() else d) as? T, null)
                }

                String::class -> {
                    Pair(("${v}") as? T, null)
                }

                Boolean::class -> {
                    Pair(("${v}".toBoolean()) as? T, null)
                }

                else -> {
                    Pair(try {
                        v as? T
                    } catch (e:Throwable) {
                        null
                    }, RuntimeException("不支持的类型:${T::class}, 待转换的值:${v}"))
                }
            }
        } ?: kotlin.run {
            return Pair(null, null)
        }
    }

    /**
     * Maps Kotlin simple class names to zero values. Any other name, including Float and Long,
     * returns v unchanged.
     */
    fun getBaseDefaultValue(v: Any?, type: String): Any? {
        return when (type) {
            "String" -> ""
            "Int" -> 0
            "Boolean" -> false
            "Double" -> 0.0
            else -> v
        }
    }

    /**
     * Starts array generation at level 1, so the outermost generated loop uses index variable i.
     */
    fun parseRequestArray(base: String, p: ApixProperty): String {
        return parseReqArray(base, 1, p)
    }

    /**
     * Escapes text so it can sit inside a generated double-quoted Kotlin string. Backslashes are
     * doubled first, so the ones added by later replacements are not doubled again. "$" is escaped
     * so the generated code does not read it as a string template; expressions like "$req.a"
     * therefore reach the helpers intact.
     */
    fun toKtLiteral(s: String): String =
        s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("$", "\\$")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    /**
     * Generates source that fills base[prop.name] with a list built by a loop over the array that
     * prop.default points at. The first segment picks the source: $mqtt reads pass.mqttObj,
     * $loopitemN reads pass.loopObj[N-1], $req reads reqMap, and any other prefix reads a variable
     * named __map plus that prefix, so "$3.$resp.#list" reads __map3. Object elements recurse into
     * parseReqProperties at the same level.
     */
    fun parseReqArray(base: String, level: Int, prop: ApixProperty): String {
        var code = ""

        // loop index variables of the generated code: 'i' for level 1, 'j' for level 2, ...
        val idc = (level + 104).toChar()
        // idcStr1 lists the enclosing loop indexes and idcStr2 adds this level's own. At level 2
        // they are "i" and "i,j", so counts are taken with the outer positions and elements are
        // read with all of them.
        val idcStr1 = (0 until level - 1).joinToString(",") { "${(it + 105).toChar()}" }
        val idcStr2 = (0 until level).joinToString(",") { "${(it + 105).toChar()}" }

        when (prop.subtype) {
            "object" -> {
                // The list is a local named map plus prop.name, so the name must form a valid
                // identifier that is unique within the generated scope.
                code += "val map${prop.name} = mutableListOf<MutableMap<String, Any?>>()\n"
                // gId is the first dotted segment without its '$', for example "req" for
                // "$req.#items".
                val gId = prop.default.split(".")[0].drop(1)
                if (gId.startsWith("mqtt")) {
                    code += "for ($idc in 0 until KCU.getMQTTArrayCount(pass.mqttObj, \"${toKtLiteral(prop.default)}\", intArrayOf($idcStr1))) {\n"
                    code += "val _m = mutableMapOf<String, Any?>()\n"
                    code += parseReqProperties("_m", prop.children, true, level)
                    code += "map${prop.name}.add(_m)\n"
                    code += "}\n"
                } else if (gId.startsWith("loopitem")) {
                    // The loop object index comes from the last character of the prefix:
                    // "loopitem2" gives pass.loopObj[1], and a prefix not ending in a digit gives
                    // pass.loopObj[0].
                    code += "for ($idc in 0 until KCU.getLoopArrayCount(pass.loopObj[${
                        (gId.takeLast(1).toIntOrNull() ?: 1) - 1
                    }], \"${toKtLiteral(prop.default)}\", intArrayOf($idcStr1))) {\n"
                    code += "val _m = mutableMapOf<String, Any?>()\n"
                    code += parseReqProperties("_m", prop.children, true, level)
                    code += "map${prop.name}.add(_m)\n"
                    code += "}\n"
                } else if (gId.startsWith("req")) {
                    code += "for ($idc in 0 until KCU.getReqArrayCount(reqMap, \"${toKtLiteral(prop.default)}\", intArrayOf($idcStr1))) {\n"
                    code += "val _m = mutableMapOf<String, Any?>()\n"
                    code += parseReqProperties("_m", prop.children, true, level)
                    code += "map${prop.name}.add(_m)\n"
                    code += "}\n"
                } else {
                    code += "for ($idc in 0 until KCU.getResponseArrayCount(__map${gId}, \"${toKtLiteral(prop.default)}\", intArrayOf($idcStr1))) {\n"
                    code += "val _m = mutableMapOf<String, Any?>()\n"
                    code += parseReqProperties("_m", prop.children, true, level)
                    code += "map${prop.name}.add(_m)\n"
                    code += "}\n"
                }
                code += "${base}[\"${toKtLiteral(prop.name)}\"] = map${prop.name}\n"
            }
            "array" -> {

            }
            else -> {
                // A scalar array with no source expression generates nothing.
                if (prop.default == "") {
                    return code
                }

                val typ = prop.subtype
                val gId = prop.default.split(".")[0].drop(1)
                val lastKey = prop.default.substringAfterLast(".")
                var countKey = prop.default
                // The count is always taken on the array itself. "$req.#items.name" counts
                // "$req.#items" and then reads each item's name, whereas "$req.#tags" is both
                // counted and read element by element.
                if (lastKey.startsWith("#")) {
                    countKey = prop.default
                } else {
                    countKey = prop.default.substringBeforeLast(".")
                }
                code += "val arr${prop.name} = mutableListOf<${toTitleUpperCase(typ.toKtType())}>()\n"
                if (gId.startsWith("mqtt")) {
                    code += "for ($idc in 0 until KCU.getMQTTArrayCount(pass.mqttObj, \"${toKtLiteral(countKey)}\", intArrayOf($idcStr1))) {\n"
                    code += "arr${prop.name}.add(KCU.getMQTTArray${toTitleUpperCase(typ)}(pass.mqttObj, \"${
                        toKtLiteral(prop.default)
                    }\", intArrayOf($idcStr2)))\n"
                    code += "}\n"
                } else if (gId.startsWith("loopitem")) {
                    code += "for ($idc in 0 until KCU.getLoopArrayCount(pass.loopObj[${
                        (gId.takeLast(1).toIntOrNull() ?: 1) - 1
                    }], \"${toKtLiteral(countKey)}\", intArrayOf($idcStr1))) {\n"
                    code += "arr${prop.name}.add(KCU.getLoopArray${toTitleUpperCase(typ)}(pass.loopObj[${
                        (gId.takeLast(1).toIntOrNull() ?: 1) - 1
                    }], \"${toKtLiteral(prop.default)}\", intArrayOf($idcStr2)))\n"
                    code += "}\n"
                } else if (gId.startsWith("req")) {
                    code += "for ($idc in 0 until KCU.getReqArrayCount(reqMap, \"${toKtLiteral(countKey)}\", intArrayOf($idcStr1))) {\n"
                    code += "arr${prop.name}.add(KCU.getReqArray${toTitleUpperCase(typ)}(reqMap, \"${
                        toKtLiteral(prop.default)
                    }\", intArrayOf($idcStr2)))\n"
                    code += "}\n"
                } else {
                    code += "for ($idc in 0 until KCU.getResponseArrayCount(__map${gId}, \"${
                        toKtLiteral(countKey)
                    }\", intArrayOf($idcStr1))) {\n"
                    code += "arr${prop.name}.add(KCU.getResponseArray${toTitleUpperCase(typ)}(__map${gId}, \"${
                        toKtLiteral(prop.default)
                    }\", intArrayOf($idcStr2)))\n"
                    code += "}\n"
                }
                code += "${base}[\"${toKtLiteral(prop.name)}\"] = arr${prop.name}\n"
            }
        }


        return code
    }

    /**
     * Generates assignments of each property into base, choosing the reader from the default
     * expression. $mqtt, $loopitem, $req and $resp go to the matching helpers, and "X.$resp."
     * forms read __mapX. For scalars, other "$" forms go to getExpressValue over runtimePool;
     * everything else is emitted as a literal. With isFromArray set, the Array variants are called
     * with the current loop indexes, and nested objects recurse with base extended by their key.
     */
    fun parseReqProperties(base: String, props: List<ApixProperty>, isFromArray: Boolean, level: Int): String {
        var base = base
        // A base like _m["a"] is typed Any? in generated code, so it is wrapped in a cast before
        // indexing: (_m["a"] as MutableMap<String, Any?>)["b"] = ….
        if(base.contains("[") && base.contains("]")) {
            base = "($base as MutableMap<String, Any?>)"
        }
        var code = ""
        // The index list has level entries because these reads happen inside that level's loop;
        // level 1 gives "i".
        val idcStr1 = (0 until level).joinToString(",") { "${(it + 105).toChar()}" }
        props.forEach { v ->
            var gId = ""
            // gId is set only for dotted defaults. It names the __map variable for "X.$resp."
            // forms, for example "3" for "$3.$resp.a".
            if(v.default != "" && v.default.contains(".")) {
                gId = v.default.split(".")[0].drop(1)
            }
            val name = toKtLiteral(v.name)
            val def = toKtLiteral(v.default)
            when(v.type) {
                "object" -> {
                    // A default holding JSON object text is embedded as a string and converted
                    // with toObj in the generated code.
                    if (v.default.isJsonObject()) {
                        code += "${base}[\"${name}\"] = \"${def}\".toObj<MutableMap<String, Any?>>()\n"
                        return@forEach
                    }

                    // Without child properties, the whole value is copied from its source
                    // expression. With children, a fresh map is built and filled recursively.
                    if (v.properties.isEmpty()) {
                        if (v.default == "") {
                            code += "${base}[\"${name}\"] = null\n"
                        } else if (v.default.startsWith("\$mqtt")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getMQTTArrayValue(pass.mqttObj, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getMQTTValue(pass.mqttObj, \"${def}\")\n"
                            }
                        } else if (v.default.startsWith("\$loopitem")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getLoopArrayValue(pass.loopObj[${(gId.takeLast(1).toIntOrNull() ?: 1) - 1 }], \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getLoopItem(pass.loopObj[${(gId.takeLast(1).toIntOrNull() ?: 1) - 1 }], \"${def}\")\n"
                            }
                        } else if (v.default.startsWith("\$req.")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getReqArrayValue(reqMap, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getReqValue(reqMap, \"${def}\")\n"
                            }
                        } else if (v.default.startsWith("\$resp.")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getResponseArrayValue(respMap, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getResponseValue(respMap, \"${def}\")\n"
                            }
                        } else if (v.default.contains(".\$resp.")) {
                            if (isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getResponseArrayValue(__map${gId}, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getResponseValue(__map${gId}, \"${def}\")\n"
                            }
                        } else {
                            // A default that matches no expression form is stored as a string
                            // literal, even for object-typed properties.
                            code += "${base}[\"${name}\"] = \"${def}\"\n"
                        }
                    } else {
                        code += "${base}[\"${name}\"] = mutableMapOf<String, Any?>()\n"
                        val mybase = "${base}[\"${name}\"]"
                        code += parseReqProperties(mybase, v.properties.values.toList(), isFromArray, level)
                    }
                }
                "array" -> {
                    if (v.default.isJsonArray()) {
                        code += "${base}[\"${name}\"] = \"${def}\".toObj<MutableList<Any?>>()\n"
                        return@forEach
                    }


                    // An array without a subtype is copied as a whole value. With a subtype,
                    // parseReqArray generates a loop one level deeper.
                    if (v.subtype == "") {
                        if (v.default == "") {
                            code += "${base}[\"${name}\"] = null\n"
                        } else if (v.default.startsWith("\$mqtt")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getMQTTArrayValue(pass.mqttObj, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getMQTTValue(pass.mqttObj, \"${def}\")\n"
                            }
                        } else if (v.default.startsWith("\$loopitem")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getLoopArrayValue(pass.loopObj[${(gId.takeLast(1).toIntOrNull() ?: 1) - 1}], \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getLoopItem(pass.loopObj[${(gId.takeLast(1).toIntOrNull() ?: 1) - 1}], \"${def}\")\n"
                            }
                        } else if (v.default.startsWith("\$req.")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getReqArrayValue(reqMap, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getReqValue(reqMap, \"${def}\")\n"
                            }
                        } else if (v.default.startsWith("\$resp.")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getResponseArrayValue(respMap, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getResponseValue(respMap, \"${def}\")\n"
                            }
                        } else if (v.default.contains(".\$resp.")) {
                            if (isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getResponseArrayValue(__map${gId}, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getResponseValue(__map${gId}, \"${def}\")\n"
                            }
                        } else {
                            code += "${base}[\"${name}\"] = \"${def}\"\n"
                        }
                    } else {
                        // level + 1 makes the nested loop use the next index letter and pass the
                        // current ones as its outer indexes.
                        code += parseReqArray(base, level + 1, v)
                    }
                }
                else -> {
                    if (v.default.startsWith("\$mqtt")) {
                        if(isFromArray) {
                            code += "${base}[\"${name}\"] = KCU.getMQTTArray${toTitleUpperCase(v.type)}(pass.mqttObj, \"${def}\", intArrayOf($idcStr1))\n"
                        } else {
                            code += "${base}[\"${name}\"] = KCU.getMQTT${toTitleUpperCase(v.type)}(pass.mqttObj, \"${def}\")\n"
                        }
                    } else if (v.default.startsWith("\$loopitem")) {
                        if(isFromArray) {
                            // Here the loop object index comes from the segment before the first
                            // dot, so "$loopitem2.x" gives pass.loopObj[1].
                            code += "${base}[\"${name}\"] = KCU.getLoopArray${toTitleUpperCase(v.type)}(pass.loopObj[${(v.default.substringBefore(".").takeLast(1).toIntOrNull() ?: 1) - 1}], \"${def}\", intArrayOf($idcStr1))\n"
                        } else {
                            code += "${base}[\"${name}\"] = KCU.getLoopItem${toTitleUpperCase(v.type)}(pass.loopObj[${(v.default.substringBefore(".").takeLast(1).toIntOrNull() ?: 1) - 1}], \"${def}\")\n"
                        }
                    } else if (v.default.startsWith("\$req")) {
                        if(isFromArray) {
                            code += "${base}[\"${name}\"] = KCU.getReqArray${toTitleUpperCase(v.type)}(reqMap, \"${def}\", intArrayOf($idcStr1))\n"
                        } else {
                            code += "${base}[\"${name}\"] = KCU.getReq${toTitleUpperCase(v.type)}(reqMap, \"${def}\")\n"
                        }
                    } else if (v.default.startsWith("\$resp.")) {
                        if (isFromArray) {
                            code += "${base}[\"${name}\"] = KCU.getResponseArray${toTitleUpperCase(v.type)}(respMap, \"${def}\", intArrayOf($idcStr1))\n"
                        } else {
                            code += "${base}[\"${name}\"] = KCU.getResponse${toTitleUpperCase(v.type)}(respMap, \"${def}\")\n"
                        }
                    } else if (v.default.contains(".\$resp.")) {
                        if (isFromArray) {
                            code += "${base}[\"${name}\"] = KCU.getResponseArray${toTitleUpperCase(v.type)}(__map${gId}, \"${def}\", intArrayOf($idcStr1))\n"
                        } else {
                            code += "${base}[\"${name}\"] = KCU.getResponse${toTitleUpperCase(v.type)}(__map${gId}, \"${def}\")\n"
                        }
                    } else if (v.default.startsWith("$")){
                        // Any other "$" expression is resolved at runtime from runtimePool, with
                        // the generic type taken from the property type.
                        code += "${base}[\"${name}\"] = KCU.getExpressValue<${toTitleUpperCase(v.type.toKtType())}>(runtimePool, \"${def}\")\n"
                    } else {
                        if(v.default == "") {
                            // An empty default gets the zero value of its type, and unknown types
                            // get an empty string.
                            code += "${base}[\"${name}\"] = ${when(v.type) {
                                "string"  -> "\"\""
                                "int"   -> "0"
                                "bool" -> "false"
                                "float" -> "0.0"
                                else    -> "\"\""
                            }}\n"
                        } else {
                            if(!v.default.contains("$")) {
                                // Literal defaults are parsed in the generated code with zero
                                // fallbacks: default "12" of type int emits "12".toIntOrNull() ?:
                                // 0.
                                code += "${base}[\"${name}\"] = ${
                                    when(v.type) {
                                        "string"  -> "\"${def}\""
                                        "int"   -> "\"${def}\".toIntOrNull() ?: 0"
                                        "bool" -> "\"${def}\".toBooleanStrictOrNull() ?: false"
                                        "float" -> "\"${def}\".toDoubleOrNull() ?: 0.0"
                                        else    -> "\"${def}\""
                                    }
                                }\n"
                            } else {
                                // A default with "$" later in its text is kept as a literal
                                // string.
                                code += "${base}[\"${name}\"] = \"${def}\"\n"
                            }
                        }
                    }
                }
            }
        }

        return code
    }

    /**
     * Top-level request objects start outside any loop, at level 0 with no indexes.
     */
    fun parseRequestObject(base: String, p: ApixProperty): String {
        return parseReqProperties(base, p.properties.values.toList(), false, 0)
    }

    /**
     * Returns -1 for a foreign prefix, so a generated loop over 0 until that count runs zero
     * times.
     */
    fun getMQTTArrayCount(m: Map<String, Any?>, expr: String, indexes: IntArray): Int {
        if (!expr.startsWith("\$mqtt")) {
            return -1
        }
        val subKeys = expr.split(".").drop(1)
        return getInternalArrayCount(m, subKeys, indexes)
    }

    fun getLoopArrayCount(m: Map<String, Any?>, expr: String, indexes: IntArray): Int {
        if (!expr.startsWith("\$loopitem")) {
            return -1
        }
        val subKeys = expr.split(".").drop(1)
        return getInternalArrayCount(m, subKeys, indexes)
    }

    /**
     * Requires the dotted "$req." prefix, like getReqArrayValue.
     */
    fun getReqArrayCount(m: Map<String, Any?>, expr: String, indexes: IntArray): Int {
        if (!expr.startsWith("\$req.")) {
            return -1
        }
        val subKeys = expr.split(".").drop(1)
        return getInternalArrayCount(m, subKeys, indexes)
    }

    /**
     * Returns -1 when the expression is not a response path.
     */
    fun getResponseArrayCount(m: Map<String, Any?>, expr: String, indexes: IntArray): Int {
        val (subKeys, m, ok) = getResponseMapChildrenKeys(m, expr)
        if (!ok) {
            return -1
        }
        return getInternalArrayCount(m, subKeys, indexes)
    }

    /**
     * Walks subKeys like getInternalArrayValue and returns the size of the array or list at the
     * last '#' segment. Intermediate '#' segments pick an element using the next entry of indexes
     * and descend into it when it is a map; an empty intermediate array gives 0. For example,
     * ["#rows", "#cells"] with intArrayOf(3) returns the size of rows[3].cells. A missing key, or
     * a path not ending on an array or list, gives -1.
     */
    private fun getInternalArrayCount(m: Map<String, Any?>, subKeys: List<String>, indexes: IntArray): Int {
        var m = m
        var idx = 0
        var v = -1;
        for (i in 0 until subKeys.size) {
            var k = subKeys[i]
            var isArray = false
            if (k.startsWith("#")) {
                k = k.drop(1)
                isArray = true
            }
            val sub = m[k]
            if (sub == null) {
                v = -1;
                break;
            }

            if (isArray) {
                if (sub is Array<*>) {
                    if (i == subKeys.size - 1) {
                        return sub.size
                    } else {
                        if (sub.isEmpty()) {
                            return 0
                        }
                        val v = sub[indexes[idx]]
                        if (v is Map<*, *>) {
                            m = v as Map<String, Any?>
                            idx++
                        }
                    }
                } else if (sub is List<*>) {
                    if (i == subKeys.size - 1) {
                        return sub.size
                    } else {
                        if (sub.isEmpty()) {
                            return 0
                        }
                        val v = sub[indexes[idx]]
                        if (v is Map<*, *>) {
                            m = v as Map<String, Any?>
                            idx++
                        }
                    }
                }
            } else {
                if (sub is Map<*, *>) {
                    m = sub as Map<String, Any?>
                }
            }
        }
        return v
    }

    /**
     * Walks keys through nested maps. "#name[n]" indexes an array or list and descends if the
     * element is a map, otherwise returning it. "#name" followed by "count" gives a size, and any
     * other "#name" returns the stored value at once, ignoring later keys. A plain key must hold a
     * map unless it is the last one. A non-map m is returned as is, and an empty key list gives
     * null.
     */
    private fun getInternalValue(m: Any?, keys: List<String>): Any? {
        if (m == null) {
            return null
        }
        if (m !is Map<*, *>) {
            return m
        }
        var m = m as Map<String, Any?>
        for (i in 0 until keys.size) {
            var k = keys[i]
            if (k.startsWith("#")) {
                if (k.contains("[") && k.contains("]")) {
                    // The bracket text must be numeric, because Integer.parseInt throws for text
                    // such as "x".
                    val idx = Integer.parseInt(k.substringAfter("[").substringBefore("]"))
                    k = k.drop(1).substringBefore("[")
                    // Lists are copied to an array, so one indexing path serves both; the stored
                    // value must be an array or a list.
                    val arr = m[k].let { if (it is List<*>) it.toTypedArray() else it as Array<*> }
                    val v = arr[idx];
                    if (i == keys.size - 1) {
                        return v
                    } else {
                        if (v is Map<*, *>) {
                            m = v as Map<String, Any?>
                        } else {
                            return v
                        }
                    }
                } else {
                    // A following "count" key asks for a size: ["#items", "count"] on {items: [a,
                    // b]} gives 2, a map gives its entry count, and anything else gives 0.
                    if (i < keys.size - 1 && keys[i + 1] == "count") {
                        k = k.drop(1)
                        val v = m[k]
                        if (v is Array<*>) {
                            return v.size
                        } else if (v is List<*>) {
                            return v.size
                        } else if (v is Map<*,*>) {
                            return v.size
                        }
                        return 0
                    } else {
                        k = k.drop(1)
                        return m[k]
                    }
                }
            } else {
                if (i == keys.size - 1) {
                    return m[k]
                } else {
                    // A missing intermediate key gives null. A present one must hold a map for the
                    // cast to succeed.
                    if (m.containsKey(k)) {
                        val v = m[k]
                        m = v as Map<String, Any?>
                    } else {
                        return null
                    }
                }
            }
        }
        return null
    }

    /**
     * Walks subKeys with loop positions. Each '#' segment takes the element at the next entry of
     * indexes and descends into it unless it is last, so ["#rows", "v"] with intArrayOf(2) returns
     * rows[2].v. A plain segment holding a non-map is returned at once. A missing key gives null,
     * and so does a path that ends on a map reached by a plain key.
     */
    private fun getInternalArrayValue(
        m: Map<String, Any?>,
        subKeys: List<String>,
        indexes: IntArray
    ): Any? {
        var m = m
        var idx = 0
        var v: Any? = null
        for (i in 0 until subKeys.size) {
            var k = subKeys[i]
            var isArray = false
            if (k.startsWith("#")) {
                k = k.drop(1)
                isArray = true
            }
            val sub = m[k]
            if (sub == null) {
                v = null;
                break;
            }
            if (isArray) {
                if (sub is Array<*>) {
                    // The position must be in bounds, and indexes needs an entry for every '#'
                    // segment walked; otherwise indexing throws.
                    val v = sub[indexes[idx]]
                    if (v is Map<*, *> && i < subKeys.size - 1) {
                        m = v as Map<String, Any?>
                        idx++
                    } else {
                        if (i == subKeys.size - 1) {
                            return v
                        } else {
                            // An element that is not a map before the last segment makes this cast
                            // throw.
                            m = v as Map<String, Any?>
                            idx++
                        }
                    }
                } else if (sub is List<*>) {
                    val v = sub[indexes[idx]]
                    if (v is Map<*, *> && i < subKeys.size - 1) {
                        m = v as Map<String, Any?>
                        idx++
                    } else {
                        if (i == subKeys.size - 1) {
                            return v
                        } else {
                            m = v as Map<String, Any?>
                            idx++
                        }
                    }
                }
            } else {
                if (sub is Map<*, *>) {
                    m = sub as Map<String, Any?>
                } else {
                    return sub;
                }
            }
        }
        return v
    }

    /**
     * Splits a response expression into the map to search and the keys to walk, bundled into a
     * Triple with a success flag. "$resp.a.b" keeps m and yields ["a", "b"]. "$3.$resp.a.b"
     * switches to m["$resp"] and drops two segments to yield ["a", "b"], succeeding only if that
     * key exists. Any other expression gives false, which callers turn into null or -1.
     */
    private fun getResponseMapChildrenKeys(m: Map<String, Any?>, expr: String): Triple<List<String>, Map<String, Any?>, Boolean> {
        var ok = false
        var m = m
        var keys = expr.split(".")
        if (expr.startsWith("\$resp")) {
            ok = true
            keys = keys.drop(1)
        }
        if (expr.contains(".\$resp.")) {
            if (m.containsKey("\$resp")) {
                // The "$resp" entry must be a map. The two segments dropped below are the step
                // prefix and "$resp".
                m = (m["\$resp"] as Map<String, Any?>)
                ok = true
            }
            keys = keys.drop(2)
        }
        return join(join(keys, m), ok)
    }

    /**
     * Generates code that fills a _response map from the schema's top-level properties, outside
     * any loop.
     */
    fun genResponseStruct(schema: ApixSchema): String {
        return parseProperties("_response", schema.properties.values.toList(), false, 0)
    }

    /**
     * Response-side counterpart of parseReqProperties, with no $mqtt or $loopitem sources. Object
     * defaults with any other "$" go to getExpressValue<Any> over runtimePool. Scalar $req, $resp.
     * and "X.$resp." defaults are read from runtimePool by expression outside arrays, and through
     * the Array helpers with loop indexes inside them.
     */
    fun parseProperties(base: String, props: List<ApixProperty>, isFromArray: Boolean, level: Int): String {
        var base = base
        if(base.contains("[") && base.contains("]")) {
            base = "($base as MutableMap<String, Any?>)"
        }
        var code = ""
        val idcStr1 = (0 until level).joinToString(",") { "${(it + 105).toChar()}" }
        props.forEach { v ->
            var gId = ""
            if(v.default != "" && v.default.contains(".")) {
                gId = v.default.split(".")[0].drop(1)
            }
            val name = toKtLiteral(v.name)
            val def = toKtLiteral(v.default)
            when(v.type) {
                "object" -> {
                    if (v.default.isJsonObject()) {
                        code += "${base}[\"${name}\"] = \"${def}\".toObj<MutableMap<String, Any?>>()\n"
                        return@forEach
                    }

                    if (v.properties.isEmpty()) {
                        if (v.default == "") {
                            code += "${base}[\"${name}\"] = null\n"
                        } else if (v.default.startsWith("\$req.")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getReqArrayValue(reqMap, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getReqValue(reqMap, \"${def}\")\n"
                            }
                        } else if (v.default.startsWith("\$resp.")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getResponseArrayValue(respMap, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getResponseValue(respMap, \"${def}\")\n"
                            }
                        } else if (v.default.contains(".\$resp.")) {
                            if (isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getResponseArrayValue(__map${gId}, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getResponseValue(__map${gId}, \"${def}\")\n"
                            }
                        } else if (v.default.contains("\$")) {
                            code += "${base}[\"${name}\"] = KCU.getExpressValue<Any>(runtimePool, \"${def}\")\n"
                        } else {
                            code += "${base}[\"${name}\"] = \"${def}\"\n"
                        }
                    } else {
                        code += "${base}[\"${name}\"] = mutableMapOf<String, Any?>()\n"
                        val mybase = "${base}[\"${name}\"]"
                        code += parseProperties(mybase, v.properties.values.toList(), isFromArray, level)
                    }
                }
                "array" -> {
                    if (v.default.isJsonArray()) {
                        code += "${base}[\"${name}\"] = \"${def}\".toObj<MutableList<Any?>>()\n"
                        return@forEach
                    }

                    if (v.subtype == "") {
                        if (v.default == "") {
                            code += "${base}[\"${name}\"] = null\n"
                        } else if (v.default.startsWith("\$req.")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getReqArrayValue(reqMap, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getReqValue(reqMap, \"${def}\")\n"
                            }
                        } else if (v.default.startsWith("\$resp.")) {
                            if(isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getResponseArrayValue(respMap, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getResponseValue(respMap, \"${def}\")\n"
                            }
                        } else if (v.default.contains(".\$resp.")) {
                            if (isFromArray) {
                                code += "${base}[\"${name}\"] = KCU.getResponseArrayValue(__map${gId}, \"${def}\", intArrayOf($idcStr1))\n"
                            } else {
                                code += "${base}[\"${name}\"] = KCU.getResponseValue(__map${gId}, \"${def}\")\n"
                            }
                        } else {
                            code += "${base}[\"${name}\"] = \"${def}\"\n"
                        }
                    } else {
                        code += parseArray(base, level + 1, v)
                    }
                }
                else -> {
                    if (v.default.startsWith("\$req")) {
                        if(isFromArray) {
                            code += "${base}[\"${name}\"] = KCU.getReqArray${toTitleUpperCase(v.type)}(reqMap, \"${def}\", intArrayOf($idcStr1))\n"
                        } else {
                            // Outside a loop the expression is resolved against runtimePool, so
                            // "$req.id" looks up runtimePool["req"]["id"] rather than reqMap.
                            code += "${base}[\"${name}\"] = KCU.getExpressValue<${toTitleUpperCase(v.type.toKtType())}>(runtimePool, \"${def}\")\n"
                        }
                    } else if (v.default.startsWith("\$resp.")) {
                        if (isFromArray) {
                            code += "${base}[\"${name}\"] = KCU.getResponseArray${toTitleUpperCase(v.type)}(respMap, \"${def}\", intArrayOf($idcStr1))\n"
                        } else {
                            code += "${base}[\"${name}\"] = KCU.getExpressValue<${toTitleUpperCase(v.type.toKtType())}>(runtimePool, \"${def}\")\n"
                        }
                    } else if (v.default.contains(".\$resp.")) {
                        if (isFromArray) {
                            code += "${base}[\"${name}\"] = KCU.getResponseArray${toTitleUpperCase(v.type)}(__map${gId}, \"${def}\", intArrayOf($idcStr1))\n"
                        } else {
                            code += "${base}[\"${name}\"] = KCU.getExpressValue<${toTitleUpperCase(v.type.toKtType())}>(runtimePool, \"${def}\")\n"
                        }
                    } else if (v.default.startsWith("$")){
                        code += "${base}[\"${name}\"] = KCU.getExpressValue<${toTitleUpperCase(v.type.toKtType())}>(runtimePool, \"${def}\")\n"
                    } else {
                        if(v.default == "") {
                            code += "${base}[\"${name}\"] = ${when(v.type) {
                                "string"  -> "\"\""
                                "int"   -> "0"
                                "bool" -> "false"
                                "float" -> "0.0"
                                else    -> "\"\""
                            }}\n"
                        } else {
                            if(!v.default.contains("$")) {
                                code += "${base}[\"${name}\"] = ${
                                    when(v.type) {
                                        "string"  -> "\"${def}\""
                                        "int"   -> "\"${def}\".toIntOrNull() ?: 0"
                                        "bool" -> "\"${def}\".toBooleanStrictOrNull() ?: false"
                                        "float" -> "\"${def}\".toDoubleOrNull() ?: 0.0"
                                        else    -> "\"${def}\""
                                    }
                                }\n"
                            } else {
                                code += "${base}[\"${name}\"] = \"${def}\"\n"
                            }
                        }
                    }
                }
            }
        }

        return code
    }

    /**
     * Response-side counterpart of parseReqArray, with sources $req (reqMap), $resp (respMap) and
     * any other prefix (__map plus that prefix). Object elements from $req are filled by
     * parseProperties, and those from the other sources by parseReqProperties.
     */
    fun parseArray(base: String, level: Int, prop: ApixProperty): String {
        var code = ""

        // loop index variables of the generated code: 'i' for level 1, 'j' for level 2, ...
        val idc = (level + 104).toChar()
        val idcStr1 = (0 until level - 1).joinToString(",") { "${(it + 105).toChar()}" }
        val idcStr2 = (0 until level).joinToString(",") { "${(it + 105).toChar()}" }

        when (prop.subtype) {
            "object" -> {
                code += "val map${prop.name} = mutableListOf<MutableMap<String, Any?>>()\n"
                val gId = prop.default.split(".")[0].drop(1)
                if (gId.startsWith("req")) {
                    code += "for ($idc in 0 until KCU.getReqArrayCount(reqMap, \"${toKtLiteral(prop.default)}\", intArrayOf($idcStr1))) {\n"
                    code += "val _m = mutableMapOf<String, Any?>()\n"
                    code += parseProperties("_m", prop.children, true, level)
                    code += "map${prop.name}.add(_m)\n"
                    code += "}\n"
                } else if (gId.startsWith("resp")) {
                    code += "for ($idc in 0 until KCU.getResponseArrayCount(respMap, \"${toKtLiteral(prop.default)}\", intArrayOf($idcStr1))) {\n"
                    code += "val _m = mutableMapOf<String, Any?>()\n"
                    code += parseReqProperties("_m", prop.children, true, level)
                    code += "map${prop.name}.add(_m)\n"
                    code += "}\n"
                } else {
                    code += "for ($idc in 0 until KCU.getResponseArrayCount(__map${gId}, \"${toKtLiteral(prop.default)}\", intArrayOf($idcStr1))) {\n"
                    code += "val _m = mutableMapOf<String, Any?>()\n"
                    code += parseReqProperties("_m", prop.children, true, level)
                    code += "map${prop.name}.add(_m)\n"
                    code += "}\n"
                }
                code += "${base}[\"${toKtLiteral(prop.name)}\"] = map${prop.name}\n"
            }
            "array" -> {

            }
            else -> {
                val typ = prop.subtype
                val gId = prop.default.split(".")[0].drop(1)
                val lastKey = prop.default.substringAfterLast(".")
                var countKey = prop.default
                if (lastKey.startsWith("#")) {
                    countKey = prop.default
                } else {
                    countKey = prop.default.substringBeforeLast(".")
                }
                code += "val arr${prop.name} = mutableListOf<${toTitleUpperCase(typ.toKtType())}>()\n"
                if (gId.startsWith("req")) {
                    code += "for ($idc in 0 until KCU.getReqArrayCount(reqMap, \"${toKtLiteral(countKey)}\", intArrayOf($idcStr1))) {\n"
                    code += "arr${prop.name}.add(KCU.getReqArray${toTitleUpperCase(typ)}(reqMap, \"${
                        toKtLiteral(prop.default)
                    }\", intArrayOf($idcStr2)))\n"
                    code += "}\n"
                } else if (gId.startsWith("resp")) {
                    // Response arrays are copied whole by one call instead of a loop. The bool
                    // subtype is spelled Boolean to match getResponseBooleanArray, and a null
                    // result adds nothing.
                    code += "arr${prop.name}.addAll(KCU.getResponse${if (typ == "bool") "Boolean" else toTitleUpperCase(typ)}Array(respMap, \"${toKtLiteral(prop.default)}\") ?: arrayOf())\n"
                } else {
                    code += "for ($idc in 0 until KCU.getResponseArrayCount(__map${gId}, \"${
                        toKtLiteral(countKey)
                    }\", intArrayOf($idcStr1))) {\n"
                    code += "arr${prop.name}.add(KCU.getResponseArray${toTitleUpperCase(typ)}(__map${gId}, \"${
                        toKtLiteral(prop.default)
                    }\", intArrayOf($idcStr2)))\n"
                    code += "}\n"
                }
                code += "${base}[\"${toKtLiteral(prop.name)}\"] = arr${prop.name}\n"
            }
        }


        return code
    }

    /**
     * Emits a call to the next step when getStepNode finds one for this step's graphId. The
     * generated code calls Step plus that node's graphId with call and pass, and returns its error
     * when there is one, first rolling back pass.tx for a DataStep. With no next node, nothing is
     * emitted.
     */
    fun genAfterStep(api: ApixData, step: BaseStep): String {
        var code = ""
        val nextNode = getStepNode(api.rule, step.graphId)
        nextNode?.let {
            code += "val _err0 = Step${nextNode.graphId}(call, pass)\n"
            code += "if (_err0 != null) {\n"
            if (step is DataStep) {
                code += "pass.tx?.rollback()\n"
            }
            code += "return _err0\n"
            code += "}\n"
        }

        return code
    }

    /**
     * Turns a string into a date only for the TIMESTAMP target, compared case-insensitively; when
     * toDate gives null, the string is kept. Every other value passes through unchanged.
     */
    fun parseType(param: Any?, targetType: String): Any? {
        if (param == null) {
            return null
        }

        val tt = targetType.uppercase()
        if (tt == "TIMESTAMP" && param is String) {
            return param.toDate() ?: param
        }

        return param
    }

    /**
     * Reads at most maxLines rows, from the cursor's current position, into maps keyed by column
     * name. Column names and class names are read once, and each value is fetched with a getter
     * chosen by class name: Short and Byte as Int, Float as Double, BigInteger as Long,
     * LocalDateTime as Timestamp, URL as String, and unknown classes as raw bytes. The cap is
     * checked after each row is added, so a maxLines of 0 still returns one row when one exists.
     */
    fun fetchRows(rs: ResultSet, maxLines: Int): List<Map<String, Any?>> {
        val fields = (1..rs.metaData.columnCount).map {
            Pair(rs.metaData.getColumnName(it), rs.metaData.getColumnClassName(it))
        }
        val list = mutableListOf<Map<String, Any?>>()
        var cnt = 0
        while (rs.next()) {
            val map = mutableMapOf<String, Any?>()
            fields.forEach {
                val ( name, type) = it

                val data = when (type) {
                    "java.lang.Integer" -> { rs.getInt(name) }
                    "java.math.BigDecimal" -> { rs.getBigDecimal(name) }
                    "java.time.LocalDateTime" -> { rs.getTimestamp(name) }
                    "java.math.BigInteger" -> { rs.getLong(name) }
                    "java.lang.Float" -> { rs.getDouble(name) }
                    "java.lang.Short" -> { rs.getInt(name) }
                    "java.lang.Boolean" -> { rs.getBoolean(name) }
                    "java.lang.Byte" -> { rs.getInt(name) }
                    "java.lang.Long" -> { rs.getLong(name) }
                    "java.lang.Double" -> { rs.getDouble(name) }
                    "java.sql.Date" -> { rs.getDate(name) }
                    "java.sql.Time" -> { rs.getTime(name) }
                    "java.lang.String" -> { rs.getString(name) }
                    "java.sql.Timestamp" -> { rs.getTimestamp(name) }
                    "java.net.URL" -> { rs.getString(name) }
                    else -> { rs.getBytes(name) }
                }

                map[name] = data
            }
            list.add(map)
            cnt++
            if (cnt >= maxLines) {
                break
            }
        }
        return list
    }

    /**
     * Lenient parse: any text that is not a number gives 0.0.
     */
    fun parseFloatSimple(s: String): Double {
        return s.toDoubleOrNull() ?: 0.0
    }

    /**
     * The whole text must match the pattern, not just a part of it, and the pattern is compiled on
     * every call.
     */
    fun regExpMatch(pattern: String, text: String): Boolean {
        return pattern.toRegex().matches(text)
    }

    /**
     * Compares by string form. A String container is searched as text, so 1 is found in "10".
     * Arrays and lists match whole elements, so 1 is found in listOf("1", "2") but not in
     * listOf("10"). A null container or any other type gives false.
     */
    fun itemInArray(item: Any?, array: Any?) : Boolean {
        array?.let {
            val itemStr = "$item"
            return if(array is String) {
                array.contains(itemStr)
            } else if (array is Array<*> || array is List<*>) {
                val arr = (if (array is Array<*>) array.toList() else array as List<*>).map { "$it" }
                return arr.contains(itemStr)
            } else {
                false
            }
        } ?: kotlin.run {
            return false
        }
    }

    /**
     * Same test as itemInArray, with the arguments in the other order.
     */
    fun arrayContainsItem(array: Any?, item: Any?): Boolean {
        return itemInArray(item, array)
    }

    /**
     * For a "$" key, true when the expression resolves to null or empty text; an unresolvable path
     * also counts, because getExpressValue<String> then yields "". A key without "$" is tested as
     * literal text.
     */
    fun isEmptyString(src: MutableMap<String, Any?>, key: String): Boolean {
        return if(key.startsWith("$")) {
            val v = getExpressValue<String>(src, key)
            v == null || "$v" == ""
        } else {
            key == ""
        }
    }

    /**
     * For a "$" key, true when the value is missing, null, or an empty array or list; any other
     * value, even an empty map, gives false. A key without "$" counts as empty only when it is the
     * literal "[]".
     */
    fun isEmptyArray(src: MutableMap<String, Any?>, key: String): Boolean {
        return if(key.startsWith("$")) {
            val v = getExpressValue<Any>(src, key)
            v?.let {
                when (it) {
                    is Array<*> -> it.isEmpty()
                    is List<*> -> it.size == 0
                    else -> false
                }
            } ?: true
        } else {
            key == "[]"
        }
    }

    /**
     * For a "$" key, true only when the expression is missing or resolves to null, since the let
     * body runs only for non-null values and yields false there. A key without "$" counts as nil
     * only when it is empty.
     */
    fun isNil(src: MutableMap<String, Any?>, key: String): Boolean {
        return if(key.startsWith("$")) {
            val v = getExpressValue<Any>(src, key)
            v?.let {
                it == null
            } ?: true
        } else {
            key == ""
        }
    }
}
