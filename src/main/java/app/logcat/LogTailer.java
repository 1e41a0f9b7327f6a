package app.logcat;

import S5.l_2;
import S5.p_2;
import S5.r_2;

import android.support.v4.media.session.e_2;

import h6.f_2;

import i6.h;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import app.log.LogRedactor;
import app.log.SinceTimeFilter;

import sorting.LineComparator;

public abstract class LogTailer {

    public static final h EPOCH_PREFIX_PATTERN;

    /**
     * Filters, transforms and sorts the lines of {@code text}, then joins the last {@code maxLines}
     * of them (clamped to 1..260) with newlines.
     */
    public static String lastLines(long epochMillis, String text, int maxLines) {
        p_2 source = new p_2(2, text);
        SinceTimeFilter sinceFilter = new SinceTimeFilter(epochMillis, 1);
        h6.d_2 recent = new h6.d_2(source, sinceFilter, 0);
        LogRedactor redactor = new LogRedactor(4);
        List lines = l_2.N0(f_2.f0(new h6.d_2(recent, redactor, 1)));
        List sorted = l_2.Y0(new LineComparator(3), lines);
        // The 260 upper bound equals the -t 260 line limit each logcat dump is requested with.
        int requested = e_2.z(maxLines, 1, 260);
        if (requested < 0)
            throw new IllegalArgumentException(
                    "Requested element count " + requested + " is less than zero.");
        List tail;
        if (requested == 0) {
            tail = r_2.q;
        } else {
            int size = sorted.size();
            // When there are no more lines than requested, all sorted lines are returned.
            if (requested >= size) {
                tail = l_2.c1(sorted);
            } else if (requested == 1) {
                tail = e_2.b0(l_2.W0(sorted));
            } else {
                // copy the last `requested` elements
                ArrayList last = new ArrayList<>(requested);
                if (sorted instanceof RandomAccess) {
                    for (int i = size - requested; i < size; i++) {
                        last.add(sorted.get(i));
                    }
                } else {
                    // Starting the iterator at the offset walks a non-random-access list once,
                    // instead of once per get(i).
                    Iterator iterator = sorted.listIterator(size - requested);
                    while (iterator.hasNext()) {
                        last.add(iterator.next());
                    }
                }
                tail = last;
            }
        }
        return l_2.V0(tail, "\n", null, null, null, 62);
    }
    static {
        // Matches a leading epoch timestamp as printed with -v epoch: 9–12 digits, an optional 1–6
        // digit fraction, then whitespace. For example "1234567890.123456 " captures
        // "1234567890.123456" as group 1.
        EPOCH_PREFIX_PATTERN = new h("^\\s*(\\d{9,12}(?:\\.\\d{1,6})?)\\s");
    }

}
