/*
 * Strategy comes from kind: 0 treats target as a Handler, any other value as a Choreographer, so a
 * mismatched pair throws ClassCastException on the first execute.
 */
package ping2

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.util.concurrent.Executor

// Executors that run tasks on the main thread or on the next Choreographer frame.

internal class ThreadExecutor(private val kind: Int, private val target: Any) : Executor {
    override fun execute(command: Runnable) {
        when (kind) {
            0 -> {
                val handler = target as Handler
                // Main-thread callers run the command synchronously; others post it to the
                // handler.
                if (Looper.myLooper() == Looper.getMainLooper()) command.run()
                else handler.post(command)
            }
            else -> {
                val choreographer = target as Choreographer
                choreographer.postFrameCallback { command.run() }
            }
        }
    }
}
