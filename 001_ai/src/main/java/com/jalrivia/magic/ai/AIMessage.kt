/*
 * Pairs a role string with message text; both constructor arguments are optional.
 */
package com.jalrivia.magic.ai

data class AIMessage (
    val role : String = "",

    val text: String = ""
)
