/*
 * Runs a one-shot UI action on a progress dialog as a coroutine body: action 0 shows the dialog,
 * and actions 1 and 2 dismiss it. A coroutine builder calls invoke with a scope and a completion.
 * invoke uses create to build a fresh instance with the same dialog and action, then runs its
 * invokeSuspend once. The dialog passed in is the only state, so every copy acts on that same
 * dialog.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.galsatia.yuzu_emu.utils

import androidx.appcompat.app.AlertDialog

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that shows the progress dialog (action 0) or dismisses it (any other action).
 */
class ProgressDialogLambda(progressDialog: AlertDialog, completion: Continuation<Any?>?, private val action: Int) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    val progressDialog: AlertDialog

    /**
     * Binds a new instance to the given completion. Actions 0 and 1 are kept, and any other value
     * becomes 2; for example, 5 maps to 2, which still dismisses.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        when (action) {
            0 -> return ProgressDialogLambda(progressDialog, completion as Continuation<Any?>, 0)
            1 -> return ProgressDialogLambda(progressDialog, completion as Continuation<Any?>, 1)
            else -> return ProgressDialogLambda(progressDialog, completion as Continuation<Any?>, 2)
        }
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        when (action) {
            // The scope is handed to create, which ignores it. The new instance is resumed at once
            // with a successful Unit, so nothing suspends and Unit comes back directly.
            0 -> return (create(scope, completion) as ProgressDialogLambda).invokeSuspend(Result.success(Unit))
            1 -> return (create(scope, completion) as ProgressDialogLambda).invokeSuspend(Result.success(Unit))
            else -> return (create(scope, completion) as ProgressDialogLambda).invokeSuspend(Result.success(Unit))
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (action) {
            0 -> {
                // getOrThrow rethrows any failure the resumer passed in, so the dialog is left
                // untouched in that case.
                result.getOrThrow()
                progressDialog.show()
                return Unit
            }
            1 -> {
                result.getOrThrow()
                progressDialog.dismiss()
                return Unit
            }
            else -> {
                result.getOrThrow()
                progressDialog.dismiss()
                return Unit
            }
        }
    }

    init {
        this.progressDialog = progressDialog
    }
}
