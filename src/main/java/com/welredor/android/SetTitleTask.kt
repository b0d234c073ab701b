/*
 * Sets the title through setTitleAction, by way of welredor.queueFunction.
 */
package com.welredor.android

internal class SetTitleTask(private val welredor: Welredor, private val title: String) : () -> Unit {
    override fun invoke() {
        welredor.queueFunction { welredor.setTitleAction.setTitle(title) }
    }
}
