/*
 * A FIFO of tasks kept in a circular array that grows by doubling, plus a use counter that can
 * trigger shutdown. enqueue creates the queue on first use. processNextTask takes one task from
 * the head and runs it. The count methods add 1 or 4294967296 to a single Long, and shutdown runs
 * when the count falls to zero after the flag was set.
 */
package app.loop

import kotlinx.coroutines.internal.ArrayQueue

abstract class EventLoop : Dispatcher() {
    var useCount: Long = 0L
    var shutdownRequested: Boolean = false
    var queue: ArrayQueue<Task<*>>? = null

    fun enqueue(task: Task<*>) {
        var queue = this.queue
        if (queue == null) {
            queue = ArrayQueue()
            this.queue = queue
        }
        val elements = queue.elements
        val tail = queue.tail
        elements[tail] = task
        // Masking with size - 1 only wraps correctly when the array length is a power of two;
        // doubling on growth keeps it that way.
        queue.tail = (tail + 1) and (elements.size - 1)
        val head = queue.head
        // Queue is full: double the array and move the head back to index 0
        if (queue.tail == head) {
            val size = elements.size
            val newElements = arrayOfNulls<Any>(size shl 1)
            // Unwraps into the new array: slots from head to the end go first, then slots before
            // head. With size 4 and head 2, old slots 2,3 land at 0,1 and 0,1 land at 2,3, and
            // tail becomes 4.
            elements.copyInto(newElements, 0, head)
            val oldElements = queue.elements
            val oldHead = queue.head
            oldElements.copyInto(newElements, oldElements.size - oldHead, 0, oldHead)
            queue.elements = newElements
            queue.head = 0
            queue.tail = size
        }
    }

    fun processNextTask(): Boolean {
        val queue = this.queue
        if (queue == null) {
            return false
        }
        val head = queue.head
        var task: Task<*>? = null
        if (head != queue.tail) {
            val elements = queue.elements
            task = elements[head] as Task<*>
            elements[head] = null
            // The slot is nulled before head advances, so the queue keeps no reference to a task
            // it has handed out.
            queue.head = (head + 1) and (elements.size - 1)
        }
        if (task == null) {
            return false
        }
        task.run()
        return true
    }

    fun useCountDelta(unconfined: Boolean): Long {
        return if (unconfined) 4294967296L else 1L
    }

    fun incrementUseCount(unconfined: Boolean) {
        this.useCount += useCountDelta(unconfined)
        if (!unconfined) {
            // Only a call with unconfined false sets the flag that decrementUseCount needs before
            // it will call shutdown.
            this.shutdownRequested = true
        }
    }

    fun decrementUseCount() {
        // This always subtracts 4294967296. With a count of 4294967298 one call leaves 2, which is
        // still positive, so shutdown is not reached.
        this.useCount -= useCountDelta(true)
        if (this.useCount > 0) {
            return
        }
        if (this.shutdownRequested) {
            shutdown()
        }
    }

    fun isActive(): Boolean {
        // This is true only while the count is at least 4294967296, so a count of 2 from two
        // confined increments reads as inactive.
        return this.useCount >= useCountDelta(true)
    }

    open fun shutdown() {
    }
}
