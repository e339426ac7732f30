package com.mivarex.gamecontroller.net

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Runs queued tasks one after another; each task calls [next] or [end] when done.
 */
object LinkRunnableManager {
    private val mCheckVersionQueue = ConcurrentLinkedQueue<LinkRunnable>()

    private var isRunning = false

    /**
     * If nothing is running, the task runs at once on the caller's thread.
     */
    fun start(runnable: () -> Unit) {
        mCheckVersionQueue.add(LinkRunnable(runnable))
        if (!isRunning) {
            run()
        }
    }

    fun next() {
        isRunning = false
        run()
    }

    private fun run() {
        val checkVersionRunnable = mCheckVersionQueue.poll()
        if (null != checkVersionRunnable) {
            isRunning = true
            checkVersionRunnable.run()
        }
    }

    /**
     * Unlike next, this leaves queued tasks waiting until a later start call.
     */
    fun end() {
        isRunning = false
    }

    /**
     * Removes only pending tasks, not one already running.
     */
    fun clear() {
        mCheckVersionQueue.clear()
    }
}
