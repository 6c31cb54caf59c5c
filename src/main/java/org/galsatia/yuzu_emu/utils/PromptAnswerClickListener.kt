/*
 * Answers a suspended yes/no prompt from a dialog button by resuming the stored continuation.
 * answerId alone decides between true and false, and the button index Android passes to onClick is
 * ignored.
 */
package org.galsatia.yuzu_emu.utils

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting continuation with the answer that belongs to answerId:
 * true for 0, 1, 3 and 6, false otherwise.
 */
class PromptAnswerClickListener(private val continuation: Continuation<Boolean>, private val answerId: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (answerId) {
            0, 1, 3, 6 -> continuation.resume(true)
            else -> continuation.resume(false)
        }
    }
}
