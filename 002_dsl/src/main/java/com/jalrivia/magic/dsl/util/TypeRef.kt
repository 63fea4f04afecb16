/*
 * Captures the type argument given to an anonymous subclass such as object :
 * TypeRef<List<String>>() {}. It exposes that argument as a Java Type and as a KType, each worked
 * out lazily on first access. Both lookups climb the superclass chain to the nearest parameterized
 * superclass. They throw if they reach TypeRef without an argument.
 */
package com.jalrivia.magic.dsl.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.jvm.jvmErasure

/**
 * 获取泛型引用的类型
 */
abstract class TypeRef<T> {

    val refType: Type by lazy {
        findSuperclassTypeArgument(javaClass)
    }

    val refKtType: KType by lazy {
        findSuperclassTypeArgument(javaClass.kotlin)
    }

    private fun findSuperclassTypeArgument(clz: Class<*>): Type {
        val gsc = clz.genericSuperclass

        // A plain Class here means this level has no type arguments.
        if (gsc is Class<*>) {
            if (gsc != TypeRef::class.java) {
                // 如果不是 TypeRef，那么就接着向上找
                return findSuperclassTypeArgument(gsc)
            } else {
                // 直接继承了未指定泛型的 TypeRef，无法获取引用类型
                throw IllegalStateException("找不到对 ${this.javaClass} 的引用类型")
            }
        }

        // Returns the first argument of the nearest parameterized superclass.
        return (gsc as ParameterizedType).actualTypeArguments[0]
    }

    private fun findSuperclassTypeArgument(clz: KClass<*>): KType {
        // Taking the first non-interface supertype selects the superclass.
        val gsc = clz.supertypes.first { !it.jvmErasure.java.isInterface }

        return if (gsc.arguments.isEmpty()) {
            if (gsc.jvmErasure != TypeRef::class) {
                return findSuperclassTypeArgument(gsc.jvmErasure)
            } else {
                // 直接继承了未指定泛型的 TypeRef，无法获取引用类型
                throw IllegalStateException("找不到对 ${this.javaClass} 的引用类型")
            }
        } else {
            // The !! throws for a star projection, which has no type.
            gsc.arguments[0].type!!
        }
    }

}
