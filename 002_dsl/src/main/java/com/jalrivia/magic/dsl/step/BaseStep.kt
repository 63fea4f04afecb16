/*
 * Abstract base for workflow steps that carries the shared graph, parameter, macro, name and
 * loop-parent fields. Each subclass implements codeGen to return a String from API data.
 */
package com.jalrivia.magic.dsl.step

import com.jalrivia.magic.dsl.data.ApixData
import com.jalrivia.magic.dsl.data.ApixParameter
import com.jalrivia.magic.dsl.util.SerializableIntf

abstract class BaseStep(
    var graphId: String = "",
    var parameters: List<ApixParameter> = emptyList(),
    var macroId: String = "",
    var name: String = "",
    var loopParentId: String = "",
) : SerializableIntf<BaseStep> {
    /**
     * Subclasses must supply this; it gets the API data, an API name and a step.
     */
    abstract fun codeGen(api: ApixData, apiName: String, step: BaseStep): String

    companion object: SerializableIntf.Factory<BaseStep>()
}
