/*
 * Answers a suspended yes/no prompt from a dialog button by resuming the stored continuation.
 * classId alone decides between true and false, and the button index Android passes to onClick is
 * ignored.
 */
package org.galsatia.yuzu_emu.utils

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting continuation with the answer that belongs to classId:
 * true for 0, 1, 3 and 6, false otherwise.
 */
class DriverDownloadClickListener(private val continuation: Continuation<Boolean>, private val classId: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (classId) {
            0, 1, 3, 6 -> continuation.resume(true)
            else -> continuation.resume(false)
        }
    }
}
