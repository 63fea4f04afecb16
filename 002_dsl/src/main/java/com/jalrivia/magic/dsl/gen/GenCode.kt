package com.jalrivia.magic.dsl.gen

/**
 * Mutable data holder. Each instance gets its own new lists, because Kotlin evaluates default
 * arguments on every call.
 */
data class GenCode(
    var refDatabase: String = "",    // 使用的数据库
    var refTables: MutableList<String> = mutableListOf(), // 使用的表
    var refRedis: String = "",       // redis 服务名称
    var refMqtt: String = "",        // mqtt 实例名称
    var refInfluxDB: String = "",    // 时序数据库的名称
    var refInfluxDBVersion: Int = 2, // 时序数据库的行版本
    var refKafka: String = "",       // kafka 实例名称
    var refGlobal: MutableList<String> = mutableListOf(), // 全局变量

    var scriptCode: String = "",      // js 代码
)
