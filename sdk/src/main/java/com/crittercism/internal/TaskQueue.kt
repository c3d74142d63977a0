/*
 * Runs submitted lambdas one at a time, in submission order, on one coroutine. The unlimited
 * channel lets submit return without waiting. Exceptions thrown by a task are not caught here.
 */
package com.crittercism.internal

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class TaskQueue(private val name: String) {
    private val channel = Channel<() -> Unit>(Channel.UNLIMITED)

    init {
        // Limiting parallelism to one serializes tasks, though the IO thread used may differ.
        val singlethreadedIO = Dispatchers.IO.limitedParallelism(1)
        val scope = CoroutineScope(singlethreadedIO)

        scope.launch {
            while (true) { channel.receive().invoke() }
        }

    }

    fun submit(task: () -> Unit) {
        if (!channel.trySend(task).isSuccess) {
            Log.e("Job Queue \"".plus(name).plus('"'), "Task submit unsuccessful.")
        }
    }
}
