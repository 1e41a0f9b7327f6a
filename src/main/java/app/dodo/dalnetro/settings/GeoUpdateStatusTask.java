/*
 * Checks for a geodata update and turns the outcome into one message string. run passes the source
 * from GeoDataUtil.updateSource to geoManager.checkForUpdate, maps the returned status to a pair
 * of literals and keeps one of them according to showToast. When the check throws, it falls back
 * to a failure pair instead. The message is handed to ConnectionCheckScreens.postToMain inside a
 * SetValueAction bound to errorMessage. After that, ConnectionCheckScreens.runInBackground
 * receives geoManager with isLoading, showDialog and sendNow.
 */
package app.dodo.dalnetro.settings;

import android.content.Context;

import app.dodo.dalnetro.geo.GeoDatFiles;
import app.dodo.dalnetro.geo.GeoManager;
import app.dodo.dalnetro.home.SetValueAction;

import java.util.List;

public final class GeoUpdateStatusTask implements Runnable {
    public final GeoManager repository;
    public final Context context;
    public final boolean showToast;
    public final androidx.compose.runtime.MutableState errorMessage;
    public final androidx.compose.runtime.MutableState isLoading;
    public final androidx.compose.runtime.MutableState showDialog;
    public final androidx.compose.runtime.MutableState sendNow;

    public GeoUpdateStatusTask(Context context, androidx.compose.foundation.layout.ColumnScope scope, androidx.compose.runtime.MutableState errorMessage2, androidx.compose.runtime.MutableState isLoading2, androidx.compose.runtime.MutableState showDialog2, androidx.compose.runtime.MutableState sendNow2, GeoManager repository2, boolean showToast2) {
        this.repository = repository2;
        this.context = context;
        this.showToast = showToast2;
        this.errorMessage = errorMessage2;
        this.isLoading = isLoading2;
        this.showDialog = showDialog2;
        this.sendNow = sendNow2;
    }

    @Override
    public final void run() {
        GeoManager geoManager = this.repository;
        Context context2 = this.context;
        boolean showToast2 = this.showToast;
        Object result;
        try {
            List fileNames = GeoDatFiles.FILE_NAMES;
            // If checkForUpdate returns null, status.equals throws NullPointerException inside the
            // try, so a null status ends in the failure message rather than escaping run.
            String status = geoManager.checkForUpdate(GeoManager.updateSource(context2), true);
            String english;
            // Statuses are matched by exact, case-sensitive equality. Only "updated" and
            // "unchanged" get their own texts; any other value, such as "Updated" with a capital
            // letter, takes the not-applied branch.
            if (status.equals("updated")) {
                // Each branch first assigns the escaped literal and swaps in the English one when
                // showToast is false; for example, status "unchanged" with showToast false yields
                // "Already up to date.".
                result = "\u0413\u0435\u043e\u0434\u0430\u043d\u043d\u044b\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u044b. \u0411\u0443\u0434\u0443\u0442 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u044b \u043f\u0440\u0438 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438.";
                english = "Updated. New files will be used on the next connection.";
                if (!showToast2) {
                    result = english;
                }
            } else if (status.equals("unchanged")) {
                result = "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430 \u0430\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f.";
                english = "Already up to date.";
                if (!showToast2) {
                    result = english;
                }
            } else {
                result = "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043e. \u0420\u0430\u0431\u043e\u0447\u0438\u0435 \u0444\u0430\u0439\u043b\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b.";
                english = "Update not applied. Existing files were kept.";
                if (!showToast2) {
                    result = english;
                }
            }
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        // The check threw: report a generic failure instead.
        if (result instanceof kotlin.Result.Failure) {
            List fileNames = GeoDatFiles.FILE_NAMES;
            // Same choice as in the success branches: showToast true keeps the escaped literal,
            // and false keeps the English one.
            if (showToast2) {
                result = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0433\u0435\u043e\u0434\u0430\u043d\u043d\u044b\u0435. \u0420\u0430\u0431\u043e\u0447\u0438\u0435 \u0444\u0430\u0439\u043b\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b.";
            } else {
                result = "Could not verify GeoData. Existing files were kept.";
            }
        }
        String message = (String) result;
        ConnectionCheckScreens.postToMain(new SetValueAction(message, this.errorMessage, 1));
        // Comes after postToMain returns and runs on every path, so isLoading, showDialog and
        // sendNow are always passed on.
        ConnectionCheckScreens.runInBackground(geoManager, this.isLoading, this.showDialog, this.sendNow);
    }
}
