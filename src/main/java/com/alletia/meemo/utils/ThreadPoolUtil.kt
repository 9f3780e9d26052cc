package com.alletia.meemo.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** The SDK's shared pool for background work (image loads, file checks, notifications). */
object ThreadPoolUtil {

    private val count = AtomicInteger()

    private val executor: ExecutorService = Executors.newCachedThreadPool(ThreadFactory { r ->
        Thread(r, "meemo-pool-${count.incrementAndGet()}").apply { isDaemon = true }
    })

    fun getExecutor(): ExecutorService = executor

    fun execute(task: () -> Unit) {
        executor.execute(task)
    }

    fun submit(task: () -> Unit): Future<*> = executor.submit(task)
}
