/*
 * Generates the Kotlin source of one database step function. Depending on the flags, the step
 * opens a transaction into pass.tx, commits and closes the transaction held there, or runs one SQL
 * statement. For a statement, extractSQLParamsAndGenCode writes the body. It reuses pass.tx or
 * opens a transaction of its own, then takes the SQL from an MQTT message, a loop item or an
 * expression, or from literal text whose {:…} placeholders become bound "?" arguments. Rows or
 * update results go under "data" in the step's "$resp" map. Begin and end steps meet only through
 * pass.tx, so a begin step must run before its end step in the same pass.
 */
package com.jalrivia.magic.dsl.step

import com.jalrivia.magic.dsl.data.ApixData
import com.jalrivia.magic.dsl.data.ApixParameter
import com.jalrivia.magic.dsl.data.ApixSqlParam
import com.jalrivia.magic.dsl.util.KCodeUtils
import com.jalrivia.magic.dsl.util.SerializableIntf

/**
 * 数据库操作节点：生成开启事务、结束事务或执行 sql 语句的代码
 */
class DataStep(
    var isTransBegin: Boolean = false,     // 是否是事务开启节点
    var isTransEnd: Boolean = false,       // 是否是事务结束节点
    var databaseCode: String = "",         // 数据库编码
    var sql: String = "",                  // 实际执行的sql语句
    var maxQueryCount: Int = 100,
    var sqlExtraParams: List<ApixSqlParam>? = null
) : BaseStep() {

    /**
     * isTransBegin is checked first, so it wins when both flags are set. Every branch then gets
     * the genAfterStep code and "return null", so the generated function reports failure by
     * returning a Throwable.
     */
    override fun codeGen(api: ApixData, apiName: String, step: BaseStep): String {
        var code = ""
        code += "suspend fun Apix${apiName}.Step${graphId}(call: ApplicationCall, pass: ApixDataPass = ApixDataPass()): Throwable? {\n"
        if (isTransBegin) {
            // A nested begin is refused by returning an exception as the step result, not by
            // throwing it.
            code += "if (pass.tx != null) {\n"
            code += "return RuntimeException(\"不能在事务内再开启事务\")\n"
            code += "}\n"
            code += "val db_0 = DSM[\"${databaseCode}\"]\n"
            // An existing transaction of that database's manager is reused before a new one is
            // opened.
            code += "pass.tx = db_0.transactionManager.currentTransaction ?: db_0.transactionManager.newTransaction()\n"
        } else if (isTransEnd) {
            code += "if (pass.tx == null) {\n"
            code += "return RuntimeException(\"没有开启过事务，不能结束\")\n"
            code += "}\n"
            // A failed commit is rolled back and returned. The finally block closes pass.tx and
            // clears it, so a later begin step can open a fresh transaction.
            code += "try {\n"
            code += "pass.tx?.commit()\n"
            code += "} catch (_err0: Throwable) {\n"
            code += "pass.tx?.rollback()\n"
            code += "return _err0\n"
            code += "} finally {\n"
            code += "pass.tx?.close()\n"
            code += "pass.tx = null\n"
            code += "}\n"
        } else {
            code += "val db0 = DSM[\"${databaseCode}\"]\n"
            // parameters supplies the defaults for placeholders that are written without a
            // "|default" part.
            code += extractSQLParamsAndGenCode(graphId, sql, parameters, maxQueryCount)
        }
        code += KCodeUtils.genAfterStep(api, this)
        code += "return null\n"
        code += "}\n"
        return code
    }

    /**
     * The returned text opens a try block that is closed at the end of this method, and it uses
     * db0, which codeGen declares just before it.
     */
    private fun extractSQLParamsAndGenCode(gId: String, sql: String, params: List<ApixParameter>, maxLines: Int): String {
        // _localTx marks a transaction that this step opened itself. Only such a transaction is
        // committed, rolled back or closed here, and a shared pass.tx is left to the end step.
        var code = "var _tx0 = pass.tx\n"
        code += "var _localTx = false\n"
        code += "if (_tx0 == null) {\n"
        code += "_tx0 = db0.transactionManager.currentTransaction ?: db0.transactionManager.newTransaction()\n"
        code += "_localTx = true\n"
        code += "}\n"
        code += "try {\n"
        var preSQL = sql
        val paramList = mutableListOf<Pair<String, String>>()

        var isDirectSQL = false
        // "$mqtt" and "$loopitem" are tested before the plain "$" case because both also start
        // with "$".
        if (preSQL.startsWith("\$mqtt")) {
            // sql 全部来自于mqtt消息
            code += "var _sql0 = KCU.getMQTTString(pass.mqttObj, \"${preSQL.replace("$", "\\$")}\")\n"
            isDirectSQL = true
        } else if (preSQL.startsWith("\$loopitem")) {
            // sql 全部来自于循环体
            val loopLevel = preSQL.substringBefore(".").takeLast(1).toIntOrNull()
            code += "var _sql0 = KCU.getLoopItemString(pass.loopObj[${(loopLevel ?: 1) - 1}], \"${preSQL.replace("$", "\\$")}\")\n"
            isDirectSQL = true
        } else if (preSQL.startsWith("$")) {
            // sql 全部来自于表达式
            code += "var _sql0 = KCU.getExpressValue<String>(runtimePool, \"${preSQL.replace("$", "\\$")}\") ?: \"\"\n"
            isDirectSQL = true
        } else {
            var t = sql
            // For example, "select * from t where a={:id|5} and b={:name}" yields ("id","5") and
            // ("name", default of parameter "name" or ""), and the SQL becomes "select * from t
            // where a=? and b=?".
            while (t.contains("{:")) {
                t = t.substringAfter("{:")
                val exp = t.substringBefore("}")
                var key = exp
                var def = ""
                // Without "|", the default comes from the parameter with the same name, and stays
                // "" if there is none. With "|", the text before it is the key and the text after
                // it is the default.
                if (! exp.contains("|")) {
                    val item = params.firstOrNull { it.name == key }
                    if (item != null) {
                        def = item.default
                    }
                } else {
                    key = exp.substringBefore("|")
                    def = exp.substringAfter("|")
                }

                preSQL = preSQL.replace("{:${exp}}", "?")
                paramList.add(key to def)
            }

            if (paramList.isNotEmpty()) {
                code += "var _param = mutableListOf<Any?>()\n"
            }
            code += "var _sql0 = \"${KCodeUtils.toKtLiteral(preSQL)}\"\n"
            // sqlExtraParams is keyed by name but matched against each argument's source text
            // (it.second), not its placeholder key. A null list gives an empty map.
            val paramKey = sqlExtraParams?.associate { it.name to it } ?: mapOf()
            paramList.forEachIndexed { idx, it ->
                code += "var _arg${idx}: Any? = null\n"
                // Arguments use the same prefix rules as whole-SQL sources, but they are fetched
                // as raw values. Any other text is bound as a literal string.
                if (it.second.startsWith("\$mqtt")) {
                    code += "_arg${idx} = KCU.getMQTTValue(pass.mqttObj, \"${it.second.replace("$", "\\$")}\")\n"
                } else if (it.second.startsWith("\$loopitem")) {
                    val loopLevel = it.second.substringBefore(".").takeLast(1).toIntOrNull()
                    code += "_arg${idx} = KCU.getLoopItem(pass.loopObj[${(loopLevel ?: 1) - 1}], \"${it.second.replace("$", "\\$")}\")\n"
                } else if (it.second.startsWith("$")) {
                    code += "_arg${idx} = KCU.getExpressValue<Any>(runtimePool, \"${it.second.replace("$", "\\$")}\")\n"
                } else {
                    code += "_arg${idx} = \"${KCodeUtils.toKtLiteral(it.second)}\"\n"
                }

                if (paramKey.containsKey(it.second)) {
                    // 特殊转换处理
                    val param = paramKey[it.second]
                    // A matched entry makes KCU.parseType convert the argument to that entry's
                    // declared type.
                    code += "_arg${idx} = KCU.parseType(_arg${idx}, \"${param?.type}\")\n"
                }
                code += "if (_arg${idx} is Array<*>) {\n"
                code += "if (_arg${idx}.isNotEmpty()) {\n"
                // expand only this argument's placeholder: the one after the _param.size placeholders already bound
                code += "val _at${idx} = (0.._param.size).fold(-1) { _p, _ -> _sql0.indexOf(\"?\", _p + 1) }\n"
                code += "_sql0 = _sql0.replaceRange(_at${idx}, _at${idx} + 1, _arg${idx}.joinToString(\",\") { \"?\" })\n"
                code += "}\n"
                code += "_param.addAll(_arg${idx})\n"
                code += "} else {\n"
                code += "_param.add(_arg${idx})\n"
                code += "}\n"
            }
            // The choice is made at generation time from the rewritten SQL: after trimming, a
            // case-insensitive leading "select " means a query.
            if (preSQL.lowercase().trim().startsWith("select ")) {
                code += "val _data0 = _tx0.connection.let { conn ->\n"
                code += "conn.prepareStatement(_sql0).use { stmt ->\n"
                if (paramList.isNotEmpty()) {
                    // Every argument is bound with SqlType.of<String>(), whatever its runtime
                    // type.
                    code += "stmt.setArguments(_param.map { a-> ArgumentExpression(a, SqlType.of<String>()!!) })\n"
                }
                code += "stmt.executeQuery().use { rs ->\n"
                // fetchRows receives maxQueryCount, which is 100 by default.
                code += "KCU.fetchRows(rs, $maxLines)\n"
                code += "}\n"
                code += "}\n"
                code += "}\n"
                code += "(__map${gId}[\"\\\$resp\"] as MutableMap<String, Any?>)[\"data\"] = _data0\n"
            } else {

                code += "val _data0 = _tx0.connection.let { conn ->\n"
                // lastId is the first column of the first generated-key row as a string, or ""
                // when no row is returned. affected is the update count.
                code += "conn.prepareStatement(_sql0, Statement.RETURN_GENERATED_KEYS).use { stmt ->\n"
                if (paramList.isNotEmpty()) {
                    code += "stmt.setArguments(_param.map { a-> ArgumentExpression(a, SqlType.of<String>()!!) })\n"
                }
                code += "val _aff = stmt.executeUpdate()\n"
                code += "val _lastId = stmt.generatedKeys.use { ks ->\n"
                code += "if (ks.next()) ks.getString(1) else \"\"\n"
                code += "}\n"
                code += "mapOf(\"lastId\" to _lastId, \"affected\" to _aff)\n"
                code += "}\n"
                code += "}\n"
                code += "(__map${gId}[\"\\\$resp\"] as MutableMap<String, Any?>)[\"data\"] = _data0\n"
            }
        }

        // Direct SQL is only known at runtime, so the emitted code chooses between query and
        // update on the resolved _sql0 and binds no arguments.
        if (isDirectSQL) {
            code += "if (_sql0.lowercase().trim().startsWith(\"select \")) {\n"
            code += "val _data0 = _tx0.connection.let { conn ->\n"
            code += "conn.prepareStatement(_sql0).use { stmt ->\n"
            code += "stmt.executeQuery().use { rs ->\n"
            code += "KCU.fetchRows(rs, $maxLines)\n"
            code += "}\n"
            code += "}\n"
            code += "}\n"
            code += "(__map${gId}[\"\\\$resp\"] as MutableMap<String, Any?>)[\"data\"] = _data0\n"
            code += "} else {\n"
            code += "val _data0 = _tx0.connection.let { conn ->\n"
            code += "conn.prepareStatement(_sql0, Statement.RETURN_GENERATED_KEYS).use { stmt ->\n"
            code += "val _aff = stmt.executeUpdate()\n"
            code += "val _lastId = stmt.generatedKeys.use { ks ->\n"
            code += "if (ks.next()) ks.getString(1) else \"\"\n"
            code += "}\n"
            code += "mapOf(\"lastId\" to _lastId, \"affected\" to _aff)\n"
            code += "}\n"
            code += "}\n"
            code += "(__map${gId}[\"\\\$resp\"] as MutableMap<String, Any?>)[\"data\"] = _data0\n"
            code += "}\n"
        }
        // A commit failure on a local transaction is rolled back and returned, not thrown.
        code += "if (_localTx) {\n"
        code += "try {\n"
        code += "_tx0.commit()\n"
        code += "} catch(_err0: Throwable) {\n"
        code += "_tx0.rollback()\n"
        code += "return _err0\n"
        code += "}\n"
        code += "}\n"
        // Any other error rolls back a local transaction and is rethrown. The finally block closes
        // only a local transaction.
        code += "} catch (_err1: Throwable) {\n"
        code += "if (_localTx) {\n"
        code += "_tx0?.rollback()\n"
        code += "}\n"
        code += "throw _err1\n"
        code += "} finally {\n"
        code += "if (_localTx) {\n"
        code += "_tx0?.close()\n"
        code += "}\n"
        code += "}\n"
        return code
    }
    companion object : SerializableIntf.Factory<DataStep>()
}
