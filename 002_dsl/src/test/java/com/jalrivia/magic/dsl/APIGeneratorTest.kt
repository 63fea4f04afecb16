/*
 * Feeds rule JSON to APIGenerator, either from the sample files under ../example or from maps
 * built here with gen and data. It checks the Kotlin source text it produces in scriptCode, plus
 * the database, table, Redis and global names it reports. Most assertions are exact substrings, so
 * the generated indentation, line breaks and variable names such as _sql0, _arg0 and _err0 must
 * match character for character. The tests cover data, condition, service, end, script and loop
 * steps, and a rule with no steps.
 */
package com.jalrivia.magic.dsl

import com.jalrivia.kotlin.common.checkObjMapper
import com.jalrivia.kotlin.common.objMapper
import com.jalrivia.magic.dsl.gen.APIGenerator
import com.jalrivia.magic.dsl.gen.GenCode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class APIGeneratorTest {
    /**
     * Wraps the steps and api under "rule" and serialises them with objMapper. checkObjMapper is
     * called before objMapper is used. Because the right-hand map wins in +, any api or steps key
     * in rule is replaced.
     */
    private fun gen(steps: List<Map<String, Any>>, api: Map<String, Any> = mapOf("path" to "/t", "method" to "GET"), rule: Map<String, Any> = emptyMap()): GenCode {
        checkObjMapper()
        return APIGenerator.generateAPICode(objMapper.writeValueAsString(mapOf("rule" to rule + mapOf("api" to api, "steps" to steps))))
    }

    /**
     * A database data step on databaseCode "db". The extra pairs are appended last, so they can
     * override these defaults.
     */
    private fun data(id: String, sql: String, vararg extra: Pair<String, Any>) =
        mapOf("graphId" to id, "stepType" to "data", "isDatabase" to true, "databaseCode" to "db", "sql" to sql) + extra

    @Test
    fun generatesTheSamplesEndToEnd() {
        // The path is resolved from the working directory, so the example folder must be a sibling
        // of the module directory.
        val orders = APIGenerator.generateAPICode(File("../example/orders.json"))
        assertEquals("shopdb", orders.refDatabase)
        assertEquals(listOf("orders"), orders.refTables)
        assertEquals("", orders.refRedis)
        assertEquals(listOf("orderLock"), orders.refGlobal)
        val code = orders.scriptCode
        assertContains(code, "var _sql0 = \"select id, name from orders where shop = ? limit 10\"")
        assertContains(code, "KCU.fetchRows(rs, 50)")
        // Loop items are numbered from 1 in expressions but indexed from 0 at runtime, so
        // $loopitem1 reads pass.loopObj[0].
        assertContains(code, "_url = _url.replace(\"{id}\", KCU.getLoopItemString(pass.loopObj[0], \"\\\$loopitem1.id\"))")
        assertContains(code, "var loopObj: MutableList<Any?>")
        // The global flag is tested and set inside one synchronized block on G, and the finally
        // block checked next clears it.
        assertContains(code, "val inMutex = synchronized(G) { (\"\${G[\"orderLock\"]}\" == \"true\").also { if (!it) G[\"orderLock\"] = true } }")
        assertContains(code, "} finally {\n            G[\"orderLock\"] = false\n        }")
        // The \$ in this expected text means the generated string literal escapes its dollar sign,
        // so the expression reaches KCU verbatim.
        assertContains(code, "val v1 = KCU.getExpressValue<Int>(runtimePool, \"\\\$req.query.limit\")")

        val users = APIGenerator.generateAPICode(File("../example/users.json"))
        assertEquals("r1", users.refRedis)
        assertEquals(listOf("users"), users.refTables)
        assertContains(users.scriptCode, "gInvoke<MutableMap<String, Any?>>(\"userStatus\", token0)")
        assertContains(users.scriptCode, "synchronized(rm) { (rm.get(\"userLock\") == \"true\").also { if (!it) rm.set(\"userLock\", \"true\") } }")
        // the login check's early returns lie inside the try whose finally resets the flag
        val shell = users.scriptCode.substringAfter("fun newLogicAPI()")
        // indexOf gives -1 when the text is absent, so `in 0 until` also fails if no try exists at
        // all.
        assertTrue(shell.indexOf("try {") in 0 until shell.indexOf("没有传入 token"))
        assertTrue(shell.indexOf("doAPI(call, it)") < shell.indexOf("} finally {\n            rm.set(\"userLock\", \"false\")"))
        // cookies are set before the response is sent
        assertTrue(users.scriptCode.indexOf("call.response.cookies.append(name = \"sid\", value = KCU.getExpressValue<String>(runtimePool, \"\\\$t2.\\\$resp.data.sid\") ?: \"\")") in 0 until users.scriptCode.indexOf("call.respond(_response)"))
    }

    @Test
    fun dataStepParametersTransactionsAndExpressionSql() {
        // The steps are chained by prevIds from d1 to d6. d1 opens a transaction, d2 binds named
        // values, d3 takes its SQL from an expression, d4 uses a literal default, d5 ends the
        // transaction, and d6 runs outside it with quotes and a list parameter.
        val g = gen(listOf(
            data("d1", "", "transBegin" to true),
            data("d2", "insert into items (a, b) values ({:a}, {:b|\$req.query.b})", "prevIds" to listOf("d1")),
            data("d3", "\$req.query.sql", "prevIds" to listOf("d2")),
            data("d4", "delete from logs where id = {:id|7}", "prevIds" to listOf("d3")),
            data("d5", "", "transEnd" to true, "prevIds" to listOf("d4")),
            data("d6", "update t set a = \"x\", b = '\$y' where id in ({:ids}) and c = {:c}", "prevIds" to listOf("d5")),
        ))
        // Tables come from the literal SQL texts. d3's SQL is known only at runtime, so it adds
        // none.
        assertEquals(listOf("items", "logs", "t"), g.refTables)
        val code = g.scriptCode
        assertContains(code, "pass.tx = db_0.transactionManager.currentTransaction")
        // Each {:name} and {:name|source} becomes a ?, and the part after | becomes that
        // argument's value source.
        assertContains(code, "var _sql0 = \"insert into items (a, b) values (?, ?)\"")
        assertContains(code, "_arg1 = KCU.getExpressValue<Any>(runtimePool, \"\\\$req.query.b\")")
        // Argument numbering restarts in each step, so d4's only argument, with its literal
        // default 7, is _arg0 and is assigned as a string.
        assertContains(code, "_arg0 = \"7\"")
        assertContains(code, "Statement.RETURN_GENERATED_KEYS")
        // d3's SQL text is read from the expression at runtime, with "" when it is missing.
        assertContains(code, "var _sql0 = KCU.getExpressValue<String>(runtimePool, \"\\\$req.query.sql\") ?: \"\"\n")
        assertContains(code, "return RuntimeException(\"没有开启过事务，不能结束\")")
        // the transaction's connection stays open for the next statements and for commit
        assertFalse(code.contains("connection.use"))
        assertContains(code, "pass.tx?.commit()\n    } catch (_err0: Throwable) {\n        pass.tx?.rollback()\n        return _err0\n    } finally {\n        pass.tx?.close()")
        // a step's own transaction is rolled back when a statement throws, and closed however it ends
        assertContains(code, "} catch (_err1: Throwable) {\n        if (_localTx) {\n            _tx0?.rollback()\n        }\n        throw _err1\n    } finally {\n        if (_localTx) {\n            _tx0?.close()")
        // Because d3's text is unknown when the code is generated, the choice between a query and
        // an update is made at runtime from a "select " prefix.
        assertContains(code, "if (_sql0.lowercase().trim().startsWith(\"select \")) {")
        // Double quotes and the dollar sign are escaped in the generated literal, while single
        // quotes are left as they are.
        assertContains(code, "var _sql0 = \"update t set a = \\\"x\\\", b = '\\\$y' where id in (?) and c = ?\"")
        // an array argument expands its own placeholder only
        assertContains(code, "val _at0 = (0.._param.size).fold(-1) { _p, _ -> _sql0.indexOf(\"?\", _p + 1) }\n                _sql0 = _sql0.replaceRange(_at0, _at0 + 1, _arg0.joinToString(\",\") { \"?\" })")
    }

    @Test
    fun conditionStepPredicatesAndSwitch() {
        // A switch predicate turns its cases into an if chain on the key's value, and the
        // isDefault case becomes the final else.
        val switch = gen(listOf(
            mapOf("graphId" to "c1", "stepType" to "condition", "predicate" to listOf(mapOf("type" to "switch", "key" to "\$req.query.m",
                "cases" to listOf(mapOf("operator" to "==", "value" to "a", "thenGraphId" to "e1"), mapOf("isDefault" to true, "thenGraphId" to "e2"))))),
            mapOf("graphId" to "e1", "stepType" to "end"), mapOf("graphId" to "e2", "stepType" to "end"),
        )).scriptCode
        // Each branch calls the generated function Step followed by the target graphId, so e1
        // becomes Stepe1.
        assertContains(switch, "if (KCU.getReqString(reqMap, \"\\\$req.query.m\") == \"a\") {\n        val _err0 = Stepe1(call, pass)")
        assertContains(switch, "} else {\n        val _err0 = Stepe2(call, pass)")

        // With predicateType 1 the enabled predicates are joined with ||. isRegex turns a
        // predicate into a regExpMatch with the pattern first. "%3" compares the key modulo 3 with
        // the value parsed as an Int, falling back to 0.
        val many = gen(listOf(
            mapOf("graphId" to "c1", "stepType" to "condition", "predicateType" to 1, "thenGraphId" to "e1", "predicate" to listOf(
                mapOf("enabled" to true, "key" to "\$req.query.n", "isRegex" to true, "value" to "^\\d+$"),
                mapOf("enabled" to true, "key" to "\$req.query.qty", "operator" to "%3", "value" to "0"),
                mapOf("enabled" to false, "key" to "\$req.query.z", "operator" to "nil"))),
            mapOf("graphId" to "e1", "stepType" to "end"),
        )).scriptCode
        assertContains(many, "if (KCU.regExpMatch(\"^\\\\d+\\\$\", KCU.getReqString(reqMap, \"\\\$req.query.n\")) || KCU.getReqInt(reqMap, \"\\\$req.query.qty\") % 3 == (\"0\".toIntOrNull() ?: 0)) {")
        assertFalse(many.contains("req.query.z"))

        // disabled predicates are left out, alone or all of several
        for (preds in listOf(listOf("z"), listOf("y", "z"))) {
            val off = gen(listOf(
                mapOf("graphId" to "c1", "stepType" to "condition", "thenGraphId" to "e1", "predicate" to preds.map { mapOf("enabled" to false, "key" to "\$req.query.$it", "operator" to "nil") }),
                mapOf("graphId" to "e1", "stepType" to "end"),
            )).scriptCode
            // When no enabled predicate is left, the condition is the literal true, so the then
            // branch always runs.
            assertContains(off, "if (true) {\n        val _err0 = Stepe1(call, pass)")
            assertFalse(off.contains("req.query.z"))
        }
    }

    @Test
    fun serviceStepMethodsAndParameters() {
        // h1 is a PUT with path, form and body parameters, including an array of objects. h2 is a
        // DELETE with only a header parameter and a lower-case protocol.
        val code = gen(listOf(
            mapOf("graphId" to "h1", "stepType" to "service", "method" to "PUT", "protocol" to "HTTP", "domain" to "a.local", "path" to "/u/{id}", "parameters" to listOf(
                mapOf("name" to "id", "in" to "path", "default" to "\$loopitem2.id"),
                mapOf("name" to "n", "in" to "form", "type" to "int", "default" to "3"),
                mapOf("name" to "b", "in" to "body", "schema" to mapOf("properties" to mapOf(
                    "o" to mapOf("name" to "o", "in" to "body", "type" to "object", "properties" to mapOf("x" to mapOf("name" to "x", "type" to "string", "default" to "\$loopitem.x")))))),
                mapOf("name" to "r", "in" to "body", "schema" to mapOf("properties" to mapOf("rows" to mapOf("name" to "rows", "in" to "body", "type" to "array", "subtype" to "object", "default" to "\$req.data.#rows",
                    "children" to listOf(mapOf("name" to "o", "type" to "object", "properties" to mapOf("x" to mapOf("name" to "x", "type" to "string", "default" to "\$req.data.#rows.o.x")))))))))),
            mapOf("graphId" to "h2", "prevIds" to listOf("h1"), "stepType" to "service", "method" to "DELETE", "protocol" to "http", "path" to "/d",
                "parameters" to listOf(mapOf("name" to "tk", "in" to "header"))),
        )).scriptCode
        // The protocol "HTTP" is lower-cased into the scheme, and the host comes from the runtime
        // variable _domain.
        assertContains(code, "var _url = \"http://\${_domain}/u/{id}\"")
        assertContains(code, "KCU.getLoopItemString(pass.loopObj[1], \"\\\$loopitem2.id\")")
        // The form parameter goes into _body, with its default "3" parsed to an Int at runtime and
        // 0 when that fails.
        assertContains(code, "_body[\"n\"] = \"3\".toIntOrNull() ?: 0")
        assertContains(code, "(_body[\"o\"] as MutableMap<String, Any?>)[\"x\"] = KCU.getLoopItemString(pass.loopObj[0], \"\\\$loopitem.x\")")
        // PUT passes _body to httpPut. DELETE, checked below, passes no body.
        assertContains(code, "val _hrsp0 = httpPut(_url, _header0, _pm, _body)")
        // A header parameter is copied from the incoming request, with "" when that header is
        // absent.
        assertContains(code, "_header0[\"tk\"] = call.request.headers[\"tk\"] ?: \"\"")
        // an object inside each item of a request array reads that item's values
        assertContains(code, "(_m[\"o\"] as MutableMap<String, Any?>)[\"x\"] = KCU.getReqArrayString(reqMap, \"\\\$req.data.#rows.o.x\", intArrayOf(i))")
        assertContains(code, "val _hrsp0 = httpDelete(_url, _header0, _pm)")
    }

    @Test
    fun endStepObjectResponse() {
        // The response has a string array, a bool array, and an object holding a float.
        val code = gen(listOf(mapOf("graphId" to "e", "stepType" to "end", "responses" to mapOf("schema" to mapOf("type" to "object", "properties" to mapOf(
            "l" to mapOf("name" to "l", "type" to "array", "subtype" to "string", "default" to "\$resp.data.#l"),
            "f" to mapOf("name" to "f", "type" to "array", "subtype" to "bool", "default" to "\$resp.data.#f"),
            "o" to mapOf("name" to "o", "type" to "object", "properties" to mapOf("k" to mapOf("name" to "k", "type" to "float", "default" to "\$req.query.k"))))))))).scriptCode
        // Array fields are filled from the response array, with an empty array when it is missing.
        assertContains(code, "arrl.addAll(KCU.getResponseStringArray(respMap, \"\\\$resp.data.#l\") ?: arrayOf())\n")
        assertContains(code, "arrf.addAll(KCU.getResponseBooleanArray(respMap, \"\\\$resp.data.#f\") ?: arrayOf())\n")
        // The "float" type is read as Double.
        assertContains(code, "(_response[\"o\"] as MutableMap<String, Any?>)[\"k\"] = KCU.getExpressValue<Double>(runtimePool, \"\\\$req.query.k\")")
        assertContains(code, "call.respond(_response)")
    }

    @Test
    fun generatedErrorsForScriptLoopAndEmptyRule() {
        // An unsupported language makes the step return an error, and no script call (vx0) is
        // generated.
        val script = gen(listOf(mapOf("graphId" to "s1", "stepType" to "script", "script" to mapOf("language" to "lua", "script" to "x")))).scriptCode
        assertContains(script, "return IllegalArgumentException(\"不支持的脚本语言\")\n}\n")
        assertFalse(script.contains("vx0"))
        val kotlin = gen(listOf(mapOf("graphId" to "s1", "stepType" to "script", "script" to mapOf("language" to "kotlin", "script" to "\"a\$b\"")))).scriptCode
        // A kotlin script runs through SIS.runKotlinCode, and the call's Location is put into the
        // script's params first.
        assertContains(kotlin, "val vx0 = SIS.runKotlinCode<Any>(scriptCode, params)")
        assertContains(kotlin, "params[\"location\"] = Location.new(call)")

        val loop = gen(listOf(mapOf("graphId" to "l1", "stepType" to "loop", "loopBegin" to true, "loopType" to "forEach", "loopVariable" to "[1,2]"))).scriptCode
        // The forEach source is a JSON array literal parsed into a list at runtime.
        assertContains(loop, "for (_loopVar0 in \"[1,2]\".toObj<List<Any?>>()) {")
        // A loop start with no matching loop end produces code that returns this error at runtime.
        assertContains(loop, "return RuntimeException(\"循环开始节点[l1]没有匹配的循环结束节点\")")
        val strings = gen(listOf(mapOf("graphId" to "l1", "stepType" to "loop", "loopBegin" to true, "loopType" to "forEach", "loopVariable" to "[\"a\",\"\$b\"]"))).scriptCode
        // Quotes and the dollar sign in the loop source are escaped inside the generated literal.
        assertContains(strings, "for (_loopVar0 in \"[\\\"a\\\",\\\"\\\$b\\\"]\".toObj<List<Any?>>()) {")
        // a do-while with no predicate runs once
        val once = gen(listOf(mapOf("graphId" to "l1", "stepType" to "loop", "loopBegin" to true, "loopType" to "doWhile"),
            mapOf("graphId" to "s1", "prevIds" to listOf("l1"), "stepType" to "script", "script" to mapOf("language" to "lua", "script" to "x")))).scriptCode
        // With no predicate the loop condition is false, so the body runs once and then breaks.
        assertContains(once, "if (!(false)) {\n            break")

        // A rule with no steps responds with code 500 and a message.
        assertContains(gen(emptyList()).scriptCode, "call.respond(Result.errorNoData(code = 500, message = \"没有编排步骤\"))")
    }
}
