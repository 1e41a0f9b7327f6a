/*
 * Bridges Android's asynchronous DnsResolver callbacks to a libbox ExchangeContext and releases a
 * CountDownLatch, so a caller blocked on the latch resumes once a result has been delivered. Kind
 * 0 handles raw byte answers and hands them over unchanged. Other kinds take a collection of
 * InetAddress results and join their text forms. Every path in both methods reports to the context
 * first and then counts the latch down once.
 */
package vpn.control;

import android.net.DnsResolver;
import android.system.ErrnoException;

import io.nekohasekai.libbox.ExchangeContext;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

public final class DnsAnswerCallback implements DnsResolver.Callback {
    public final int kind;
    public final ExchangeContext context;
    public final CountDownLatch latch;

    public DnsAnswerCallback(ExchangeContext exchangeContext, CountDownLatch countDownLatch, int i) {
        this.kind = i;
        this.context = exchangeContext;
        this.latch = countDownLatch;
    }

    /**
     * The answer parameter is Object so that one class serves both the byte[] and the Collection
     * callback forms. Kind decides the cast, so a kind that does not match the answer type throws
     * ClassCastException.
     */
    public final void onAnswer(Object answer, int rcode) {
        switch (this.kind) {
            case 0:
                byte[] answer2 = (byte[]) answer;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(answer2, "answer");
                // A DNS rcode of 0 means NOERROR; any other rcode is forwarded as-is, in place of
                // the data.
                if (rcode == 0) {
                    this.context.rawSuccess(answer2);
                } else {
                    this.context.errorCode(rcode);
                }
                this.latch.countDown();
                break;
            default:
                if (rcode == 0) {
                    Iterable it = (Collection) answer;
                    ArrayList arrayList = new ArrayList();
                    Iterator it2 = it.iterator();
                    while (it2.hasNext()) {
                        // Addresses whose getHostAddress is null are skipped rather than added.
                        String hostAddress = ((InetAddress) it2.next()).getHostAddress();
                        if (hostAddress != null) {
                            arrayList.add(hostAddress);
                        }
                    }
                    String dataString = String.join("\n", arrayList);
                    this.context.success(dataString);
                } else {
                    this.context.errorCode(rcode);
                }
                this.latch.countDown();
                break;
        }
    }

    public final void onError(DnsResolver.DnsException error) {
        switch (this.kind) {
            case 0:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(error, "error");
                Throwable cause = error.getCause();
                // An ErrnoException cause carries the system errno, which is forwarded. Any other
                // cause, or none, is reported as error code 3.
                if (cause instanceof ErrnoException) {
                    this.context.errnoCode(((ErrnoException) cause).errno);
                } else {
                    this.context.errorCode(3);
                }
                this.latch.countDown();
                break;
            default:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(error, "error");
                Throwable cause2 = error.getCause();
                if (cause2 instanceof ErrnoException) {
                    this.context.errnoCode(((ErrnoException) cause2).errno);
                } else {
                    this.context.errorCode(3);
                }
                this.latch.countDown();
                break;
        }
    }
}
