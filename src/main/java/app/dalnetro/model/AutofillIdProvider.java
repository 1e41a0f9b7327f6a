/*
 * Builds a virtual AutofillId for a given id from the view's content capture session and the
 * AutofillId stored in the view's holder. Below SDK level 29 it returns null without touching the
 * session.
 */
package app.dalnetro.model;

import android.os.Build;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.contentcapture.ContentCaptureSession;

import app.log.NetworkHelper;

import java.util.Objects;

public final class AutofillIdProvider {
    public final Object session;

    public final View view;

    public AutofillIdProvider(ContentCaptureSession contentCaptureSession, View view) {
        this.session = contentCaptureSession;
        this.view = view;
    }

    public final AutofillId toAutofillId(long j) {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentCaptureSession contentCaptureSession = (ContentCaptureSession) this.session;
            ValueHolder holder = NetworkHelper.getProxy(this.view);
            // A missing holder throws NullPointerException here instead of being passed on as
            // null.
            Objects.requireNonNull(holder);
            return ContentCaptureCompat.newAutofillId(contentCaptureSession, (AutofillId) holder.value, j);
        }
        return null;
    }
}
