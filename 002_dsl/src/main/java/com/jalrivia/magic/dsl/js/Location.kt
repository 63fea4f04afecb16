/*
 * Builds a browser-style location snapshot from a Ktor request, shaped like the script-side
 * location object. The protocol ends in a colon, search is prefixed with "?", and routePort is not
 * set by new, so it keeps its default of 38080.
 */
package com.jalrivia.magic.dsl.js

import io.ktor.http.URLProtocol
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.host
import io.ktor.server.request.path
import io.ktor.server.request.port
import io.ktor.server.request.queryString

data class Location(
    val protocol: String = "",
    val host: String = "",
    val hostname: String = "",
    val port: Int = 0,
    val routePort: Int = 38080,
    val pathname: String = "",
    val search: String = "",
    val origin: String = "",
) {
    companion object {
        fun new (call: ApplicationCall): Location {
            var query = call.request.queryString()
            // An empty query leaves search as "" rather than "?"; for example, "a=1" becomes
            // "?a=1".
            if (query != "") {
                query = "?$query"
            }
            return Location(
                protocol = "${call.request.origin.scheme.lowercase()}:",
                host = "${call.request.host()}:${call.request.port()}",
                hostname = call.request.host(),
                port = call.request.port(),
                pathname = call.request.path(),
                search = query,
                // like a browser's location.origin: the port only where it is not the scheme's default
                origin = "${call.request.origin.scheme.lowercase()}://${call.request.host()}" +
                    if (call.request.port() == URLProtocol.createOrDefault(call.request.origin.scheme).defaultPort) "" else ":${call.request.port()}",
            )
        }
    }

}
