/*
 * Adapts a Kotlin lambda to Runnable so LinkRunnableManager can queue it.
 */
package com.mivarex.gamecontroller.net

class LinkRunnable(private val runnable: () -> Unit) : Runnable {
    override fun run() {
        runnable()
    }
}
