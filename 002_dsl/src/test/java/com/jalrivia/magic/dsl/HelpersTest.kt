/*
 * Checks small helpers. Location is built from a real Ktor call inside testApplication. The string
 * extensions parseName, isJsonArray, isJsonObject and toDate are checked on fixed inputs. The
 * HttpStep and Variable builder lambdas are checked, along with the parameter check code and
 * default code that a Variable generates for a given index.
 */
package com.jalrivia.magic.dsl

import com.jalrivia.magic.dsl.js.Location
import com.jalrivia.magic.dsl.step.HttpStep
import com.jalrivia.magic.dsl.util.isJsonArray
import com.jalrivia.magic.dsl.util.isJsonObject
import com.jalrivia.magic.dsl.util.parseName
import com.jalrivia.magic.dsl.util.toDate
import com.jalrivia.magic.dsl.variable.Variable
import io.ktor.client.request.get
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HelpersTest {
    @Test
    fun locationFromKtorCall() = testApplication {
        // One Location is recorded for each request, in request order.
        val seen = mutableListOf<Location>()
        application { routing { get("/p/q") { seen.add(Location.new(call)); call.respondText("ok") } } }
        client.get("/p/q?a=1")
        client.get("/p/q")
        // In testApplication the host is localhost on port 80. pathname excludes the query, while
        // search keeps the leading "?".
        assertEquals(Location("http:", "localhost:80", "localhost", 80, pathname = "/p/q", search = "?a=1", origin = "http://localhost"), seen[0])
        // Without a query string, search is "" rather than null.
        assertEquals("", seen[1].search)
    }

    @Test
    fun stringExtensions() {
        // Slashes and braces are removed and the hyphen becomes an underscore, so
        // "/api/orders-list/{id}" gives "apiorders_listid".
        assertEquals("apiorders_listid", "/api/orders-list/{id}".parseName())
        assertTrue("[1, {\"a\": 2}]".isJsonArray())
        assertFalse("{\"a\": 1}".isJsonArray())
        assertTrue("{\"a\": [1]}".isJsonObject())
        assertFalse("[1]".isJsonObject())
        assertFalse("abc".isJsonObject())
        // toDate gives epoch milliseconds in the default time zone for "yyyy-MM-dd HH:mm:ss" text,
        // and null for other formats.
        assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09").time, "2024-05-06 07:08:09".toDate())
        assertNull("06/05/2024".toDate())
    }

    @Test
    fun factoriesBuildInstances() {
        val step = HttpStep { method = "GET"; domain = "d" }
        assertEquals("GET", step.method)
        assertEquals("d", step.domain)

        val mandatory = Variable { express = "\$req.query.a"; required = true; dataType = "Int"; name = "a" }
        // The index 2 names the variable v2. A required value with no default responds with code
        // 100002 and returns an IllegalArgumentException carrying the same message.
        assertEquals("val v2 = KCU.getExpressValue<Int>(runtimePool, \"\\\$req.query.a\")\nif (v2 == nil) {\n" +
            "call.respond(Result.errorNoData(code = 100002, message = \"a 参数必填，请填写后重新发起请求。\"))\n" +
            "return IllegalArgumentException(\"a 参数必填，请填写后重新发起请求。\")\n}\n", mandatory.genCheckCode(2))
        assertEquals("", mandatory.genDefaultCode(2))
        val withDefault = Variable { express = "\$req.query.b"; required = true; default = "x"; dataType = "String"; name = "b" }
        // Once a default is given, the check is empty and the default code writes it through
        // setExpressValue. The index also names the error variable, err0.
        assertEquals("", withDefault.genCheckCode(0))
        assertTrue(withDefault.genDefaultCode(0).contains("val err0 = KCU.setExpressValue<String>(runtimePool, \"\\\$req.query.b\", \"x\")"))
        // A variable marked inArray produces no check, even when it is required.
        assertEquals("", Variable { required = true; inArray = true }.genCheckCode(0))
    }
}
