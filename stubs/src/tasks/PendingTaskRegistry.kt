// Stand-in for a library's registry of task sources still waiting for their task: a lock and the pending set.
package tasks

import com.google.android.gms.tasks.TaskCompletionSource

class PendingTaskRegistry {
    @JvmField
    val lock = Any()
    @JvmField
    val pendingSources: MutableCollection<TaskCompletionSource<*>> = HashSet()
}
