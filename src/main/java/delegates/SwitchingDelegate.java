/*
 * One object stands in for several single-method interfaces, and the int kind fixed at
 * construction picks which branch each method takes. A kind that a method does not handle falls
 * through to that method's default branch. b maps a double through a piecewise power curve, its
 * inverse, or a d_2 helper. c tests two bounds either by the first one's center point or by
 * overlap. createComponent returns an executor, a handler or a registrar-built component, and
 * resolveCode maps kind 28 to 403. kind is final, so each instance always behaves the same way.
 */
package delegates;

import actions.ActionRunner;

import app.diagnostics.CancellableTask;
import app.layout.BackgroundExecutors;
import app.layout.ExecutorProvider;

import callbacks.Clock;

import components.DependencyProvider;
import components.LazyExecutorHolder;

import executors.NoopHandler;

import rpc.RpcServiceProxy;
import rpc.RequestContext;

import androidx.compose.animation.core.A_2;
import androidx.compose.ui.text.L_2;
import androidx.compose.ui.text.input.J_2;

import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements several single-method interfaces at once; {@code kind} selects
 * which behaviour each method uses.
 */
public final class SwitchingDelegate implements DependencyProvider, ExecutorProvider, A_2, androidx.compose.ui.graphics.colorspace.i_2, mapping.ValueMapping, L_2, J_2, RpcServiceProxy {

    public final int kind;

    public SwitchingDelegate(int kind) {
        this.kind = kind;
    }

    @Override
    public double b(double x) {
        // Kind 14 is the inverse of kind 15: for |x| at or above 0.0031308... it raises |x| to
        // 0.41666... (1/2.4), then subtracts 0.05213... and divides by 0.94786...; below that it
        // divides by 0.07739938....
        if (kind != 14) {
            if (kind == 15) {
                // Kind 15: for |x| ≥ 0.04045 the result is (0.94786·|x| + 0.05213)^2.4, below that
                // it is |x|·0.07739938; copySign restores the sign, so x = 1 gives 1^2.4 = 1 and x
                // = -1 gives -1.
                double absX = x < 0.0 ? -x : x;
                return Math.copySign(absX >= 0.04045 ? Math.pow(0.9478672985781991 * absX + 0.05213270142180095, 2.4) : absX * 0.07739938080495357, x);
            }
            if (kind == 16) {
                // Kinds 16 to 19 forward x to d_2 static functions, passing d_2.c or d_2.d as the
                // first argument.
                var pq = androidx.compose.ui.graphics.colorspace.d_2.a;
                return androidx.compose.ui.graphics.colorspace.d_2.b(androidx.compose.ui.graphics.colorspace.d_2.c, x);
            }
            if (kind == 17) {
                var pq = androidx.compose.ui.graphics.colorspace.d_2.a;
                return androidx.compose.ui.graphics.colorspace.d_2.a(androidx.compose.ui.graphics.colorspace.d_2.c, x);
            }
            if (kind == 18) {
                var pq = androidx.compose.ui.graphics.colorspace.d_2.a;
                return androidx.compose.ui.graphics.colorspace.d_2.d(androidx.compose.ui.graphics.colorspace.d_2.d, x);
            }
            if (kind == 19) {
                var pq = androidx.compose.ui.graphics.colorspace.d_2.a;
                return androidx.compose.ui.graphics.colorspace.d_2.c(androidx.compose.ui.graphics.colorspace.d_2.d, x);
            }
            // Any kind other than 14 to 19 returns x unchanged.
            return x;
        }
        double absX = x < 0.0 ? -x : x;
        // The threshold equals 0.04045 × 0.07739938 ≈ 0.0031308, so both branches switch at the
        // point where kind 15's branches meet.
        double encoded = absX >= 0.0031308049535603718
                ? (Math.pow(absX, 0.4166666666666667) - 0.05213270142180095) / 0.9478672985781991
                : absX / 0.07739938080495357;
        return Math.copySign(encoded, x);
    }

    @Override
    public float a(float value) {
        // a is the identity for every kind.
        return value;
    }

    @Override
    public boolean c(geometry.Bounds bounds, geometry.Bounds other) {
        // Every kind except 22 checks only the center of bounds against other, using half-open
        // ranges: a center exactly on other.right or other.bottom counts as outside.
        if (kind != 22) {
            long packedCenter = bounds.center();
            // center() packs two floats into one long, x's raw bits in the high 32 bits and y's in
            // the low 32; intBitsToFloat unpacks them.
            float cx = Float.intBitsToFloat((int) (packedCenter >> 32));
            float cy = Float.intBitsToFloat((int) (packedCenter & 0xFFFFFFFFL));
            boolean inX = cx >= other.left && cx < other.right;
            return inX && cy >= other.top && cy < other.bottom;
        }
        return bounds.overlaps(other);
    }

    @Override
    public Object createComponent(container.Announcement announcement) {
        // Kinds 5 to 7 return one of the three ExecutorsRegistrar executors (a, c, b), kind 8
        // returns the NoopHandler singleton, kinds 9 to 11 delegate to TransportRegistrar, and
        // every other kind uses FirebaseInstallationsRegistrar.
        if (kind == 5) {
            return (ScheduledExecutorService) ExecutorsRegistrar.a.get();
        }
        if (kind == 6) {
            return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
        }
        if (kind == 7) {
            return (ScheduledExecutorService) ExecutorsRegistrar.b.get();
        }
        if (kind == 8) {
            LazyExecutorHolder lazyExecutor = ExecutorsRegistrar.a;
            return NoopHandler.INSTANCE;
        }
        if (kind == 9) {
            return TransportRegistrar.c(announcement);
        }
        if (kind == 10) {
            return TransportRegistrar.b(announcement);
        }
        if (kind == 11) {
            return TransportRegistrar.a(announcement);
        }
        return FirebaseInstallationsRegistrar.a(announcement);
    }

    public CancellableTask scheduleDelayed(long delayMs, Clock callback) {
        // A negative delay is clamped to 0 and the callback runs on the shared BackgroundExecutors
        // scheduler, wrapped in ActionRunner kind 6; invoking the returned CancellableTask cancels
        // the future.
        ScheduledFuture<?> future = BackgroundExecutors.scheduler.schedule(
                new ActionRunner(callback, 6), Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
        return new CancellableTask(future, 1);
    }

    @Override
    public Object resolveCode(RequestContext context) {
        // Only kind 28 yields 403; every other kind yields -1.
        if (kind != 28) {
            return -1;
        }
        return 403;
    }
}
