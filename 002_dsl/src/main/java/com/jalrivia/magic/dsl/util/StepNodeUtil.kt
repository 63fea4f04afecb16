/*
 * Walks the step graph of an ApixRule and collects the resources a rule refers to. Step lookups
 * scan steps in list order, match a step's prevIds against the id of the step before it, and
 * return the first hit or null. The reference helpers read the database code, table names parsed
 * from step SQL, and the mutex key or Redis code.
 */
package com.jalrivia.magic.dsl.util

import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement
import com.alibaba.druid.sql.parser.SQLStatementParser
import com.jalrivia.magic.dsl.data.ApixRule
import com.jalrivia.magic.dsl.data.ApixSchema
import com.jalrivia.magic.dsl.data.ApixStep

fun getStepNode(rule: ApixRule, prevId: String): ApixStep? {
    // An empty prevId means the start of the graph: the first step with no predecessors that is
    // not a subscription.
    if (prevId == "") {
        return rule.steps.firstOrNull { it.prevIds.isEmpty() && !it.isSubscription}
    } else {
        // If several steps list the same prevId, only the first in list order is returned.
        return rule.steps.firstOrNull { it.prevIds.contains(prevId) }
    }
}

fun getStepNodeById(rule: ApixRule, graphId: String): ApixStep? {
    return rule.steps.firstOrNull { it.graphId == graphId }
}

fun getInLoopStepNode(rule: ApixRule, prevId: String): ApixStep? {
    if (prevId != "") {
        // Loop-end steps are skipped so the walk stays inside the loop body; an empty prevId gives
        // null.
        return rule.steps.firstOrNull { it.prevIds.contains(prevId) && !it.loopEnd }
    } else {
        return null
    }
}

fun getLoopEndStepNode(rule: ApixRule, prevId: String): ApixStep? {
    if (prevId != "") {
        return rule.steps.firstOrNull { it.prevIds.contains(prevId) && it.isLoop && it.loopEnd}
    } else {
        return null
    }
}

fun ApixRule.referenceDatabase(): String {
    // Gives the code of the first database step, or "" when there is none.
    return steps.filter { it.isDatabase }.map { it.databaseCode }.firstOrNull()?:""
}

fun ApixRule.referenceTables(): MutableList<String> {
    // SQL that starts with "$" is skipped and never parsed.
    return steps.filter { it.isDatabase && it.sql != "" && !it.sql.startsWith("$") }.map {
        // Placeholders such as {:id} become ?, so "delete from t where id={:id}" parses as "delete
        // from t where id=?"; parser exceptions are not caught here.
        val statement = SQLStatementParser(it.sql.replace(Regex("\\{:[^}]*}"), "?")).parseStatement()
        // For a select, this is the text of the from clause, which may be a join; other statement
        // kinds give "" and are filtered out.
        when(statement) {
            is SQLSelectStatement -> "${statement.select.queryBlock.from}"
            is SQLInsertStatement -> "${statement.tableName}"
            is SQLUpdateStatement -> "${statement.tableName}"
            is SQLDeleteStatement -> "${statement.tableName}"
            else -> ""
        }
    }.filter { it != "" }.toMutableList()
}

fun ApixRule.referenceRedis(): String {
    return if (mutex && mutexInRedis) mutexRedisCode else ""
}

fun ApixRule.referenceGlobal(): MutableList<String> {
    // The list always has one element, which is "" unless the mutex is kept outside Redis.
    return mutableListOf(if(mutex && !mutexInRedis) mutexKey else "")
}

fun ApixRule.getAllNodeIds() : List<Pair<String, Boolean>> {
    return this.steps.map { Pair(it.graphId, it.local) }
}

fun ApixSchema.hasResponseData(): Boolean {
    if (this.properties.isEmpty()) return false
    // Defaults are checked only one nested level deep.
    return this.properties.values.any { it.default.isNotEmpty() || it.properties.values.any { it2 -> it2.default.isNotEmpty() } }
}
