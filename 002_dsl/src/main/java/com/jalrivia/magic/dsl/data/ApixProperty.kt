/*
 * Describes one field of a schema tree, with its type, subtype, location and default value; it
 * nests through both a children list and a name-keyed properties map.
 */
package com.jalrivia.magic.dsl.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Leaf nodes keep both collections empty.
 */
@JsonIgnoreProperties
data class ApixProperty (
        val name: String = "",
        val default: String = "",
        // 在 body，query，headers,返回处使用
        val `in`: String = "",
        val type: String = "",
        val subtype: String = "",
        val children: List<ApixProperty> = emptyList(),
        val properties: Map<String, ApixProperty> = emptyMap(),
        val required: Boolean = false,
)
