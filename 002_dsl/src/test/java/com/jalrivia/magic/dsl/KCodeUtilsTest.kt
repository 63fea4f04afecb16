/*
 * Exercises KCodeUtils, imported as KCU, the runtime helper that generated API code calls. It
 * covers reading and writing expressions in a runtime pool, and typed readers for request,
 * response, loop-item and MQTT maps. It also covers array counts and values picked by index paths,
 * row fetching over JDBC, small value helpers, and genCondition, which writes the Kotlin condition
 * text that calls these helpers.
 */
package com.jalrivia.magic.dsl

import com.jalrivia.magic.dsl.step.genCondition
import com.jalrivia.magic.dsl.util.KCodeUtils as KCU
import java.lang.reflect.Proxy
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.Timestamp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class KCodeUtilsTest {
    /**
     * A fresh pool is built on each call, because some tests write into it. "s1" holds a step's
     * response under "$resp".
     */
    private fun pool(): MutableMap<String, Any?> = mutableMapOf(
        "req" to mutableMapOf("query" to mapOf("a" to "12", "f" to "1.5", "b" to "true"), "data" to mapOf("o" to mapOf("k" to 1), "arr" to arrayOf("x", "y"))),
        "s1" to mutableMapOf("\$resp" to mapOf("data" to mapOf("n" to "7", "rows" to listOf(mapOf("id" to 1), mapOf("id" to 2))))),
    )

    @Test
    fun expressValuesGetAndSet() {
        val p = pool()
        // The first segment after $ picks the pool key and the dots walk nested maps. Text is
        // converted to the requested type, so "12" becomes 12.
        assertEquals(12, KCU.getExpressValue<Int>(p, "\$req.query.a"))
        assertEquals(1.5, KCU.getExpressValue<Double>(p, "\$req.query.f"))
        assertEquals(true, KCU.getExpressValue<Boolean>(p, "\$req.query.b"))
        // # marks an array field and [1] picks its second element.
        assertEquals("y", KCU.getExpressValue<String>(p, "\$req.data.#arr[1]"))
        assertEquals(7, KCU.getExpressValue<Int>(p, "\$s1.\$resp.data.n"))
        // A missing value gives the type's empty value: "" for String and 0 for Int.
        assertEquals("", KCU.getExpressValue<String>(p, "\$req.query.missing"))
        assertEquals(0, KCU.getExpressValue<Int>(p, "\$req.nothing.deep"))
        // permitNil gives null instead of the empty value, and a path without a leading $ gives
        // null.
        assertNull(KCU.getExpressValue<String>(p, "\$req.query.missing", permitNil = true))
        assertNull(KCU.getExpressValue<String>(p, "req.query.a"))

        // Missing maps along the path are created, and success is reported as null.
        assertNull(KCU.setExpressValue(p, "\$new.inner.v", 5))
        assertEquals(5, KCU.getExpressValue<Int>(p, "\$new.inner.v"))
        assertNull(KCU.setExpressValue<Any>(p, "\$new.#list", listOf(1, 2)))
        assertEquals(listOf(1, 2), KCU.getExpressValue<Any>(p, "\$new.#list"))
        assertEquals(2, KCU.getExpressValue<Int>(p, "\$new.#list[1]"))
        // Errors are returned, not thrown: writing a non-list to a #-marked path returns a
        // RuntimeException, and a path without $ returns an IllegalArgumentException.
        assertTrue(KCU.setExpressValue(p, "\$new.#list", "x") is RuntimeException)
        assertTrue(KCU.setExpressValue(p, "new.v", 1) is IllegalArgumentException)
    }

    @Test
    fun typedLookupsInRequestResponseLoopAndMqtt() {
        // The request readers take the request map itself, yet the path still starts with $req.
        val req = pool()["req"] as Map<String, Any?>
        assertEquals("12", KCU.getReqString(req, "\$req.query.a"))
        assertEquals(12, KCU.getReqInt(req, "\$req.query.a"))
        assertEquals(1.5, KCU.getReqFloat(req, "\$req.query.f"))
        assertTrue(KCU.getReqBool(req, "\$req.query.b"))
        assertEquals<Map<String, Any?>?>(mapOf("k" to 1), KCU.getReqObject(req, "\$req.data.o"))
        assertEquals(listOf("x", "y"), KCU.getReqArray(req, "\$req.data.#arr")?.toList())
        // A string read on an array path gives its first element.
        assertEquals("x", KCU.getReqString(req, "\$req.data.#arr"))
        assertEquals(0, KCU.getReqInt(req, "\$req.query.none"))

        val resp = mapOf("data" to mapOf("v" to "3", "flag" to "true", "list" to listOf("1", "2")))
        assertEquals(3, KCU.getResponseInt(resp, "\$resp.data.v"))
        assertTrue(KCU.getResponseBool(resp, "\$resp.data.flag"))
        assertEquals(listOf(1, 2), KCU.getResponseIntArray(resp, "\$resp.data.#list")?.toList())
        val step = pool()["s1"] as Map<String, Any?>
        // A step's response readers take the step map, so "$s1.$resp.data.n" reads "7" as 7.0. An
        // object read on a scalar gives null, and a map without "$resp" gives null.
        assertEquals(7.0, KCU.getResponseFloat(step, "\$s1.\$resp.data.n"))
        assertNull(KCU.getResponseObject(step, "\$s1.\$resp.data.n"))
        assertNull(KCU.getResponseValue(mapOf("x" to 1), "\$s2.\$resp.data.n"))

        val item = mapOf("id" to "5", "tags" to arrayOf("a"), "sub" to mapOf("k" to "v"))
        assertEquals(5, KCU.getLoopItemInt(item, "\$loopitem1.id"))
        // The loop-item reader takes the first element of an array and returns a non-map item
        // ("plain") as it is. A path that is not a loop item gives null.
        assertEquals("a", KCU.getLoopItemString(item, "\$loopitem1.tags"))
        assertEquals<Map<String, Any?>?>(mapOf("k" to "v"), KCU.getLoopItemObject(item, "\$loopitem1.sub"))
        assertEquals("plain", KCU.getLoopItemString("plain", "\$loopitem1.x"))
        assertNull(KCU.getLoopItem(item, "\$req.id"))

        val mqtt = mapOf("t" to mapOf("temp" to "21.5", "on" to "false"))
        assertEquals(21.5, KCU.getMQTTFloat(mqtt, "\$mqtt.t.temp"))
        assertFalse(KCU.getMQTTBool(mqtt, "\$mqtt.t.on"))
        // An array read on a scalar gives null, and a path that does not start with $mqtt gives
        // "".
        assertNull(KCU.getMQTTArray(mqtt, "\$mqtt.t.temp"))
        assertEquals("", KCU.getMQTTString(mqtt, "\$other.t.temp"))
    }

    @Test
    fun arrayCountsAndIndexedValues() {
        // orders holds two items: the first has two entries under items and the second has none.
        val m = mapOf("data" to mapOf("orders" to listOf(mapOf("items" to arrayOf(mapOf("n" to "4"), mapOf("n" to "9"))), mapOf("items" to arrayOf<Any?>()))))
        // The index array picks one element for each enclosing # level. [0] counts
        // orders[0].items, which is 2, and [1] counts an empty array, which is 0. A missing array
        // counts -1, so it can be told apart from an empty one.
        assertEquals(2, KCU.getReqArrayCount(m, "\$req.data.#orders", intArrayOf()))
        assertEquals(2, KCU.getReqArrayCount(m, "\$req.data.#orders.#items", intArrayOf(0)))
        assertEquals(0, KCU.getReqArrayCount(m, "\$req.data.#orders.#items", intArrayOf(1)))
        assertEquals(-1, KCU.getReqArrayCount(m, "\$req.data.#none", intArrayOf()))
        // [0, 1] reads orders[0].items[1].n, which is "9", returned as 9.
        assertEquals(9, KCU.getReqArrayInt(m, "\$req.data.#orders.#items.n", intArrayOf(0, 1)))
        val step = mapOf("\$resp" to m)
        assertEquals(2, KCU.getResponseArrayCount(step, "\$s1.\$resp.data.#orders", intArrayOf()))
        assertEquals("4", KCU.getResponseArrayString(step, "\$s1.\$resp.data.#orders.#items.n", intArrayOf(0, 0)))
        assertEquals(2, KCU.getLoopArrayCount(mapOf("ids" to listOf(1, 2)), "\$loopitem1.#ids", intArrayOf()))
        assertEquals(2, KCU.getMQTTArrayInt(mapOf("ids" to listOf(1, 2)), "\$mqtt.#ids", intArrayOf(1)))
        // lists answer indexes and counts like arrays, and an object item is returned whole
        assertEquals<Map<String, Any?>?>(mapOf("id" to 1), KCU.getMQTTArrayObject(mapOf("l" to listOf(mapOf("id" to 1))), "\$mqtt.#l", intArrayOf(0)))
        assertEquals("b", KCU.getMQTTString(mapOf("ids" to listOf("a", "b")), "\$mqtt.#ids[1]"))
        // A .count suffix on an array path gives its size.
        assertEquals(2, KCU.getMQTTInt(mapOf("ids" to listOf(1, 2)), "\$mqtt.#ids.count"))
    }

    @Test
    fun fetchRowsMapsColumnsAndHonoursMaxLines() {
        // An in-memory H2 database. H2 reports column names in upper case, and those names become
        // the row keys.
        DriverManager.getConnection("jdbc:h2:mem:k").use { c ->
            c.createStatement().use { st ->
                st.execute("create table t (id int, name varchar(10), price decimal(6,2), ok boolean, at timestamp, big bigint)")
                st.execute("insert into t values (1, 'a', 2.50, true, '2024-01-02 03:04:05', 9), (2, 'b', 1.00, false, null, 8), (3, 'c', 0, true, null, 7)")
                // A maxLines of 2 stops after two of the three rows.
                val rows = st.executeQuery("select * from t order by id").use { KCU.fetchRows(it, 2) }
                assertEquals(2, rows.size)
                // DECIMAL comes back as BigDecimal, BIGINT as Long, and TIMESTAMP as Timestamp.
                assertEquals(mapOf("ID" to 1, "NAME" to "a", "PRICE" to java.math.BigDecimal("2.50"), "OK" to true, "AT" to Timestamp.valueOf("2024-01-02 03:04:05"), "BIG" to 9L), rows[0])

                // a driver that reports the column as LocalDateTime keeps its time of day
                val rs = st.executeQuery("select at from t where id = 1")
                // The two proxies wrap the real result set. Only getColumnClassName is changed, to
                // report LocalDateTime, and every other call is forwarded.
                val meta = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ResultSetMetaData::class.java)) { _, m, a ->
                    if (m.name == "getColumnClassName") "java.time.LocalDateTime" else m.invoke(rs.metaData, *(a ?: arrayOf())) } as ResultSetMetaData
                val local = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ResultSet::class.java)) { _, m, a ->
                    if (m.name == "getMetaData") meta else m.invoke(rs, *(a ?: arrayOf())) } as ResultSet
                assertEquals(listOf(mapOf("AT" to Timestamp.valueOf("2024-01-02 03:04:05"))), KCU.fetchRows(local, 1))
            }
        }
    }

    @Test
    fun valueHelpers() {
        // For type "timestamp", in any case, parseable text becomes epoch milliseconds, while text
        // that does not parse and non-string values are returned unchanged.
        assertEquals("2024-01-02 03:04:05".let { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(it).time }, KCU.parseType("2024-01-02 03:04:05", "timestamp"))
        assertEquals("bad", KCU.parseType("bad", "TIMESTAMP"))
        assertEquals(3, KCU.parseType(3, "TIMESTAMP"))
        assertEquals(2.5, KCU.parseFloatSimple("2.5"))
        // Text that does not parse gives 0.0.
        assertEquals(0.0, KCU.parseFloatSimple("x"))
        assertTrue(KCU.regExpMatch("^a\\d+$", "a12"))
        assertFalse(KCU.regExpMatch("^a\\d+$", "a12b"))
        assertTrue(KCU.itemInArray(2, listOf(1, 2)))
        assertTrue(KCU.itemInArray("b", arrayOf("a", "b")))
        // Against a string, itemInArray checks for a substring, and against null it gives false.
        assertTrue(KCU.itemInArray("b", "abc"))
        assertFalse(KCU.itemInArray(3, null))
        assertTrue(KCU.arrayContainsItem(arrayOf(1, 3), 3))
        val p: MutableMap<String, Any?> = mutableMapOf("a" to mapOf("s" to "", "l" to listOf<Any>(), "v" to "x", "n" to null))
        assertTrue(KCU.isEmptyString(p, "\$a.s"))
        assertFalse(KCU.isEmptyString(p, "\$a.v"))
        // An empty expression counts as an empty string, and the literal "[]" counts as an empty
        // array.
        assertTrue(KCU.isEmptyString(p, ""))
        assertTrue(KCU.isEmptyArray(p, "\$a.l"))
        assertFalse(KCU.isEmptyArray(p, "\$a.v"))
        assertTrue(KCU.isEmptyArray(p, "[]"))
        assertTrue(KCU.isNil(p, "\$a.n"))
        // A missing key counts as nil, just as an explicit null does.
        assertTrue(KCU.isNil(p, "\$a.missing"))
        assertFalse(KCU.isNil(p, "\$a.v"))
    }

    @Test
    fun conditionsForEachOperatorFamily() {
        // The left operand's prefix picks the reader and its map: $req uses reqMap, $mqtt uses
        // pass.mqttObj, $loopitem2 uses pass.loopObj[1], $s1.$resp uses __maps1, $resp uses
        // respMap, and anything else uses runtimePool. A literal right operand is quoted.
        assertEquals("KCU.getReqString(reqMap, \"\\\$req.query.a\") == \"1\"", genCondition("\$req.query.a", "1", "=="))
        assertEquals("KCU.getMQTTString(pass.mqttObj, \"\\\$mqtt.x\") != KCU.getLoopItemString(pass.loopObj[1], \"\\\$loopitem2.y\")", genCondition("\$mqtt.x", "\$loopitem2.y", "!="))
        // Ordering comparisons parse both sides with parseFloatSimple.
        assertEquals("KCU.parseFloatSimple(KCU.getResponseString(__maps1, \"\\\$s1.\\\$resp.n\")) >= KCU.parseFloatSimple(\"3\")", genCondition("\$s1.\$resp.n", "3", ">="))
        // "!%3" compares the left value modulo 3 with != instead of ==.
        assertEquals("KCU.getResponseInt(respMap, \"\\\$resp.n\")%3 != (\"0\".toIntOrNull() ?: 0)", genCondition("\$resp.n", "0", "!%3"))
        // "!in" negates itemInArray and parses the right operand as a JSON list.
        assertEquals("!KCU.itemInArray(KCU.getExpressValue<String>(runtimePool, \"\\\$v\"), \"[1,2]\".toObj<List<Any?>>())", genCondition("\$v", "[1,2]", "!in"))
        assertEquals("KCU.arrayContainsItem(KCU.getReqArray(reqMap, \"\\\$req.data.#l\"), \"a\")", genCondition("\$req.data.#l", "a", "inc"))
        assertEquals("KCU.isNil(runtimePool, \"\\\$v\")", genCondition("\$v", "", "nil"))
        assertEquals("!KCU.isEmptyString(runtimePool, \"\\\$v\")", genCondition("\$v", "", "!EmptyString"))
        assertEquals("KCU.isEmptyArray(runtimePool, \"\\\$v\")", genCondition("\$v", "", "EmptyArray"))
        // The "false" operator reads the key as a Boolean and compares it with false.
        assertEquals("KCU.getReqBool(reqMap, \"\\\$req.query.b\") == false", genCondition("\$req.query.b", "", "false"))
        // An operator that is not recognised yields the literal condition false.
        assertEquals("false", genCondition("\$v", "1", "~"))
    }
}
