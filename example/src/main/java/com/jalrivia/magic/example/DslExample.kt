/*
 * Runs APIGenerator on a DSL file, example/orders.json when no argument is given, and prints the
 * references it reports and the generated script.
 */
package com.jalrivia.magic.example

import com.jalrivia.magic.dsl.gen.APIGenerator
import java.io.File

/**
 * 用法: DslExample <dsl 文件路径>
 */
fun main(args: Array<String>) {
    val file = File(args.firstOrNull() ?: "example/orders.json")
    val gen = APIGenerator.generateAPICode(file)
    println("database: ${gen.refDatabase}")
    println("tables: ${gen.refTables}")
    println("redis: ${gen.refRedis}")
    println("global: ${gen.refGlobal}")
    println(gen.scriptCode)
}
