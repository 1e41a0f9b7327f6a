package locking;

/** A held file lock (java.nio.channels.FileLock) and the RandomAccessFile it was taken on. */
public final class FileLockHandle {
    public final Object lock;
    public final Object file;

    public FileLockHandle(Object lock, Object file) {
        this.lock = lock;
        this.file = file;
    }
}
