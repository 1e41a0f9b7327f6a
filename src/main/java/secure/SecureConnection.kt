/*
 * Holds an open secure connection's coroutine job; MainActivity.onDestroy releases it with
 * close(), which cancels the job.
 */
package secure

import java.io.Closeable
import kotlinx.coroutines.Job

class SecureConnection(
    @JvmField val job: Job,
) : Closeable {
    override fun close() {
        job.cancel(null)
    }
}
