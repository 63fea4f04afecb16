package com.jalrivia.magic.dsl.data

// DSL 类型
// service 服务
const val ST_SERVICE = "service"
// script 脚本
const val ST_SCRIPT = "script"
// conditon 条件节点
const val ST_CONDITION = "condition"
// data 数据定义节点
const val ST_DATA = "data"
// transaction 事务节点
const val ST_TRANSACTION = "transaction"
// loop 循环节点
const val ST_LOOP = "loop"
// end 结束节点
const val ST_END = "end"
// print 打印节点
const val ST_PRINT = "print"

// 参数类型 service
// object -> object
// string -> string
// [] -> array
// bool -> boolean
// int -> number
// float -> double
// file -> multi-part-file
const val DT_OBJECT = "object"  // object

const val DT_STRING = "string"   // string

const val DT_ARRAY = "array"     // []

const val DT_BOOLEAN = "bool"    // bool

const val DT_INTEGER = "int"     // int

const val DT_NUMBER = "float"    // float

const val DT_FILE = "file"       // file


// LoopType

// foreach
const val LT_FOREACH = "forEach"
// doWhile
const val LT_DOWHILE = "doWhile"

// body
const val HPT_BODY = "body"
// query
const val HPT_QUERY = "query"
// header
const val HPT_HEADER = "header"
//path
const val HPT_PATH = "path"
//form
const val HPT_FORM = "form"


/**
 * Maps both DSL codes and Kotlin type names to a Kotlin type name. Matching is case-sensitive, and
 * anything unmatched, including object and file, gives Any.
 */
fun String.toKtType(): String {
    return when(this) {
        "String" -> "String"    // string
        DT_STRING -> "String"
        "Int" ->  "Int"         // int
        DT_INTEGER -> "Int"
        "bool" -> "Boolean"     // bool
        "Array" -> "Array"      // []
        DT_ARRAY -> "Array"
        // The DSL float code gives Double, not Float, and "Float" itself falls through to Any.
        DT_NUMBER -> "Double"   // float
        "Boolean" -> "Boolean"
        "Double" -> "Double"
        else -> "Any"
    }
}
