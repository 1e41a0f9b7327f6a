package testing;

import android.os.ParcelFileDescriptor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Robolectric's ParcelFileDescriptor plus detachFd/adoptFd, which on Android hand a raw descriptor
 * number over (here: a number above 2 standing for the detached descriptor).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    static final AtomicInteger nextFd = new AtomicInteger(100);
    static final ConcurrentHashMap<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();

    @RealObject
    ParcelFileDescriptor self;

    boolean wasDetached;
    int number;

    /** The descriptor's number without reflecting into java.io.FileDescriptor. */
    @Override
    @Implementation
    protected int getFd() {
        if (number == 0) {
            number = nextFd.incrementAndGet();
        }
        return number;
    }

    @Implementation
    protected int detachFd() {
        wasDetached = true;
        int fd = nextFd.incrementAndGet();
        detached.put(fd, self);
        return fd;
    }

    /** A detached descriptor no longer owns the number, so closing it does nothing. */
    @Override
    @Implementation
    protected void close() throws java.io.IOException {
        if (!wasDetached) {
            super.close();
        }
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        return detached.remove(fd);
    }
}
