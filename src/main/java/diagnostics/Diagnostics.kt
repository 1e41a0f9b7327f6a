/*
 * Written from its caller (MainActionHandler, the diagnostic-logs switch): the diagnostics executor
 * (app.diagnostics.SharedExecutors) and the switch itself. The process-wide DiagnosticLogger is
 * made once, the way SettingsReset makes it, and setEnabled stores the flag there.
 */
package diagnostics

import android.content.Context
import app.diagnostics.DiagnosticLogger
import app.diagnostics.SharedExecutors
import java.util.concurrent.ExecutorService

object Diagnostics {
    @JvmField
    val executor: ExecutorService = SharedExecutors.executor

    @JvmStatic
    fun setEnabled(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        val logger = SharedExecutors.logger ?: synchronized(SharedExecutors::class.java) {
            SharedExecutors.logger ?: DiagnosticLogger(app).also { SharedExecutors.logger = it }
        }
        logger.setEnabled(enabled)
    }
}
