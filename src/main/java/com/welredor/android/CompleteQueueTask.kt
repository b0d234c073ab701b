/*
 * Calls welredor.completeQueue with true whenever run as a Callable.
 */
package com.welredor.android

import java.util.concurrent.Callable

internal class CompleteQueueTask(private val welredor: Welredor) : Callable<Unit> {
    override fun call() {
        welredor.completeQueue(true)
    }
}
