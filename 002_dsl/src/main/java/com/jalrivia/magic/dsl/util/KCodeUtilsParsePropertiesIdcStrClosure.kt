package com.jalrivia.magic.dsl.util

// Index variable name for a nesting level: 'i', 'j', 'k', ...
internal object KCodeUtilsParsePropertiesIdcStrClosure : (Int) -> CharSequence {
    /**
     * Gives a valid letter only for index 0 to 17. Index 17 gives 'z'.
     */
    override fun invoke(index: Int): CharSequence = (105 + index).toChar().toString()
}
