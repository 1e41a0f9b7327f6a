package dns;

import android.content.Context;
import android.net.DnsResolver;
import android.os.CancellationSignal;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import vpn.control.CancelSignalFunc;
import vpn.control.DnsAnswerCallback;

/**
 * sing-box's local DNS through Android's DnsResolver (API 29): raw exchanges and address lookups,
 * each waiting up to timeoutSeconds for DnsAnswerCallback; libbox can cancel through
 * CancelSignalFunc.
 */
public final class LocalResolver implements LocalDNSTransport {
    public final Context context;
    public final int timeoutSeconds;
    private final Executor executor = Executors.newCachedThreadPool();

    public LocalResolver(Context context, int timeoutSeconds) {
        this.context = context;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public boolean raw() {
        return true;
    }

    @Override
    public void exchange(ExchangeContext ctx, byte[] message) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        CancellationSignal signal = new CancellationSignal();
        ctx.onCancel(new CancelSignalFunc(signal, 0));
        DnsResolver.getInstance().rawQuery(null, message, DnsResolver.FLAG_NO_RETRY, executor, signal,
                new DnsAnswerCallback(ctx, latch, 0));
        latch.await(timeoutSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void lookup(ExchangeContext ctx, String network, String domain) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        CancellationSignal signal = new CancellationSignal();
        ctx.onCancel(new CancelSignalFunc(signal, 1));
        DnsResolver.getInstance().query(null, domain, DnsResolver.FLAG_NO_RETRY, executor, signal,
                new DnsAnswerCallback(ctx, latch, 1));
        latch.await(timeoutSeconds, TimeUnit.SECONDS);
    }
}
