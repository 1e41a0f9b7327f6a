/*
 * Maps an index to one of four executors registered in the container and wraps it in P_2. The
 * companion keeps one shared instance per index, and each provide call looks the executor up anew.
 */
package delegates

import D3.Announcement
import O1.DefaultExecutorKey
import O1.IoExecutorKey
import O1.MainExecutorKey
import O1.UnconfinedExecutorKey
import P1.DependencyProvider
import P1.TypeKey
import java.util.concurrent.Executor
import kotlinx.coroutines.P_2

class DispatcherFactory : DependencyProvider<Any> {
    /**
     * Index 0, 1 and 2 pick the default, IO and main keys; 3 or any other value, even a negative
     * one, falls through to the unconfined key.
     */
    override fun provide(container: Announcement): Any = when (index) {
        0 -> P_2(container.get<Executor>(TypeKey(DefaultExecutorKey::class.java, Executor::class.java)))
        1 -> P_2(container.get<Executor>(TypeKey(IoExecutorKey::class.java, Executor::class.java)))
        2 -> P_2(container.get<Executor>(TypeKey(MainExecutorKey::class.java, Executor::class.java)))
        else -> P_2(container.get<Executor>(TypeKey(UnconfinedExecutorKey::class.java, Executor::class.java)))
    }

    @JvmField
    val index: Int

    constructor(index: Int) {
        this.index = index
    }

    companion object {
        @JvmField
        val defaultDispatcher = DispatcherFactory(0)

        @JvmField
        val ioDispatcher = DispatcherFactory(1)

        @JvmField
        val mainDispatcher = DispatcherFactory(2)

        @JvmField
        val unconfinedDispatcher = DispatcherFactory(3)
    }
}
