/*
 * Resumes a continuation only if it has not already completed, avoiding double resumption.
 */
package uk.co.norbenex.me_at.ext

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

fun <T> CancellableContinuation<T>.resumeIfNotCompleted(value: T) {
    if (!this.isCompleted) {
        resume(value)
    }
}
