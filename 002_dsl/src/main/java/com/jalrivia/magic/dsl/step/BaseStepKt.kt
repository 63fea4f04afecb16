/*
 * Builds a concrete step object from an ApixStep record. The stepType string picks the subclass,
 * and the fields common to every step are copied onto it. A second type check then copies the
 * fields that belong only to that subclass. Script steps also receive the global imports and
 * import instances that the caller passes in.
 */
@file:JvmName("BaseStepKt")

package com.jalrivia.magic.dsl.step

import com.jalrivia.magic.dsl.data.ApixResponse
import com.jalrivia.magic.dsl.data.ApixStep

fun BaseStep.Companion.convertDSLStep(s: ApixStep, gImp: String, gImpInst: Map<String, Any?> ): BaseStep {
    // An unknown stepType throws IllegalArgumentException, so a new type needs a branch here and
    // in the type-specific copy below.
    val st = when(s.stepType) {
        "service" -> HttpStep()
        "script" -> ScriptStep()
        "condition" -> BranchStep()
        "data" -> DataStep()
        "loop" -> LoopStep()
        "end" -> EndStep()
        else -> throw IllegalArgumentException("Step 类型不支持: ${s.stepType}")
    }

    // These shared fields are set for every step type before any subclass field is copied.
    st.apply {
        this.graphId = s.graphId
        this.parameters = s.parameters
        this.macroId = s.macroID
        this.name = s.name
        this.loopParentId = s.parentLoopId
    }

    // copy the fields that only apply to the concrete step type
    st.apply {
        // This when is a statement, so it need not cover every case; a subclass without a branch
        // keeps only the shared fields.
        when(this) {
            is HttpStep -> {
                this.domain = s.domain
                this.protocol = s.protocol
                this.method = s.method
                this.path = s.path
                this.contentType = s.contentType
            }
            is ScriptStep -> {
                this.scriptCode = s.script.script
                this.language = s.script.language
                globalImports = gImp
                globalImportInstances = gImpInst
            }
            is BranchStep -> {
                this.predicates = s.predicate
                this.predicateType = s.predicateType
                this.thenGraphId = s.thenGraphId
                this.elseGraphId = s.elseGraphId
            }
            is DataStep -> {
                this.isTransBegin = s.transBegin
                this.isTransEnd = s.transEnd
                this.databaseCode = s.databaseCode
                this.sql = s.sql
                this.maxQueryCount = s.maxQueryCount
                this.sqlExtraParams = s.sqlExtraParams
            }
            is LoopStep -> {
                this.isLoopBegin = s.loopBegin
                this.isLoopEnd = s.loopEnd
                this.isSubLoop = s.isSubLoop
                this.loopVariable = s.loopVariable
                this.loopBreakCondBefore = s.loopBreakCondBefore
                this.loopBreakCondAfter = s.loopBreakCondAfter
                this.loopContinueCondBefore = s.loopContinueCondBefore
                this.loopContinueCondAfter = s.loopContinueCondAfter
                this.thenBreak = s.thenBreak
                this.thenContinue = s.thenContinue
                this.loopType = s.loopType
                // For loops, the ApixStep predicate is stored as whilePredicate, not in a
                // predicates field.
                this.whilePredicate = s.predicate
                this.predicateType = s.predicateType
            }
            is EndStep -> {
                // A null responses value is replaced by a new ApixResponse, so EndStep never
                // receives null here.
                this.response = s.responses ?: ApixResponse()
            }
        }
    }
    return st
}
