/*
 * Factory creates an instance of the type captured by TypeRef through a no-argument constructor.
 * The overload that takes a block runs it on the new instance before returning it.
 */
package com.jalrivia.magic.dsl.util

import java.io.Serializable
import kotlin.reflect.KClass
import kotlin.reflect.jvm.jvmErasure

interface SerializableIntf<T>: Serializable {

    abstract class Factory<T : Serializable> : TypeRef<T>() {
        operator fun invoke(): T {
            return create(refKtType.jvmErasure) as T
        }
        inline operator fun invoke(init: T.() -> Unit): T {
            val serializable = invoke()
            serializable.init()
            return serializable
        }
    }

    companion object {
        internal fun create(clz: KClass<*>): SerializableIntf<*> {
            // Throws if the class has no accessible no-argument constructor or does not implement
            // SerializableIntf.
            return clz.java.getDeclaredConstructor().newInstance() as SerializableIntf<*>
        }
    }

}
