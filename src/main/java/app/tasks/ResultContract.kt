/*
 * Builds launch intents and reads results for one of several activity-result flows chosen by type:
 * a barcode scan, an image or video picker, or a single permission request. a turns the caller's
 * input into an Intent, b may return an answer before launching, and c turns the returned code and
 * Intent into the caller's value. The same type drives all three methods, and each method casts
 * input to the class that type expects, so mismatched input throws ClassCastException.
 */
package app.tasks

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.geo.AppUiHelpers
import com.journeyapps.barcodescanner.CaptureActivity
import K2.x_2
import K2.y_2
import java.util.LinkedHashSet

/**
 * [type] 0 starts a barcode scan, 1 picks an image or video, 2 requests a single permission;
 * any other value passes the intent through.
 */
class ResultContract(val type: Int) : e.a_2<Any, Any?>() {

    override fun a(activity: MainActivity, input: Any): Intent = when (type) {
        0 -> {
            val options = input as y_2
            // If options.c is unset, CaptureActivity is stored back into options, so later
            // launches with the same options reuse it.
            if (options.c == null) options.c = CaptureActivity::class.java
            Intent(activity, options.c).apply {
                action = "com.google.zxing.client.android.SCAN"
                options.b?.let { list ->
                    putExtra("SCAN_FORMATS", StringBuilder().apply { list.forEach { item -> if (isNotEmpty()) append(','); append(item) } }.toString())
                }
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(524288)
                // Each extra goes through the putExtra overload for its runtime type, so the
                // receiver reads it natively. Arrays of non-String elements and any other type are
                // sent as their toString text.
                options.a.forEach { (key, value) ->
                    when (value) {
                        is Int -> putExtra(key, value)
                        is Long -> putExtra(key, value)
                        is Boolean -> putExtra(key, value)
                        is Double -> putExtra(key, value)
                        is Float -> putExtra(key, value)
                        is Bundle -> putExtra(key, value)
                        is IntArray -> putExtra(key, value)
                        is LongArray -> putExtra(key, value)
                        is BooleanArray -> putExtra(key, value)
                        is DoubleArray -> putExtra(key, value)
                        is FloatArray -> putExtra(key, value)
                        is Array<*> -> if (value.isArrayOf<String>()) putExtra(key, value as Array<String>) else putExtra(key, value.toString())
                        else -> putExtra(key, value.toString())
                    }
                }
            }
        }
        1 -> {
            val request = input as d.k_2
            when {
                // The picker is chosen in order: first the platform photo picker on API 33 or
                // later, or on API 30 or later when S.c_2.b() is at least 2. Next comes any
                // activity that handles the androidx PICK_IMAGES action. Last comes the document
                // opener.
                Build.VERSION.SDK_INT >= 33 || Build.VERSION.SDK_INT >= 30 && S.c_2.b() >= 2 -> Intent("android.provider.action.PICK_IMAGES").apply {
                    type = AppUiHelpers.imageMimeType(request.a)
                    putExtra("android.provider.extra.PICK_IMAGES_LAUNCH_TAB", 1)
                }
                activity.packageManager.resolveActivity(Intent("androidx.activity.result.contract.action.PICK_IMAGES"), 1114112) != null -> {
                    // The resolve query is repeated to get a non-null result, and setClassName
                    // then targets that resolved activity explicitly.
                    val resolve = activity.packageManager.resolveActivity(Intent("androidx.activity.result.contract.action.PICK_IMAGES"), 1114112)
                    checkNotNull(resolve)
                    Intent("androidx.activity.result.contract.action.PICK_IMAGES").apply {
                        setClassName(resolve.activityInfo.applicationInfo.packageName, resolve.activityInfo.name)
                        type = AppUiHelpers.imageMimeType(request.a)
                        putExtra("androidx.activity.result.contract.extra.PICK_IMAGES_LAUNCH_TAB", 1)
                    }
                }
                else -> Intent("android.intent.action.OPEN_DOCUMENT").apply {
                    val mime = AppUiHelpers.imageMimeType(request.a)
                    type = mime
                    // When no single MIME type is given, the opener accepts any type and
                    // MIME_TYPES narrows it to images and videos.
                    if (mime == null) {
                        type = "*/*"
                        putExtra("android.intent.extra.MIME_TYPES", arrayOf("image/*", "video/*"))
                    }
                }
            }
        }
        2 -> Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", arrayOf(input as String))
        else -> input as Intent
    }

    /**
     * Type 1 only checks the input's class and always returns null. Type 2 answers before
     * launching only when d0.c_2.a returns 0 for the permission. Other types defer to the
     * superclass.
     */
    override fun b(activity: MainActivity, input: Any): androidx.compose.ui.input.pointer.x_2? = when (type) {
        1 -> {
            input as d.k_2
            null
        }
        2 -> if (d0.c_2.a(activity, input as String) == 0) androidx.compose.ui.input.pointer.x_2(12, true) else null
        else -> super.b(activity, input)
    }

    override fun c(intent: Intent?, requestCode: Int): Any? = when (type) {
        // The code is compared with -1, the platform's RESULT_OK value. A non-success result still
        // builds x_2 with all fields null and keeps the given intent, which may be null.
        0 -> if (requestCode == -1) {
            // A success result that has no Intent throws NullPointerException here.
            val activity = intent!!
            x_2(
                activity.getStringExtra("SCAN_RESULT"),
                activity.getStringExtra("SCAN_RESULT_FORMAT"),
                activity.getByteArrayExtra("SCAN_RESULT_BYTES"),
                activity.getIntExtra("SCAN_RESULT_ORIENTATION", Int.MIN_VALUE).let { if (it == Int.MIN_VALUE) null else it },
                activity.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"),
                activity.getStringExtra("SCAN_RESULT_IMAGE_PATH"),
                activity
            )
        } else x_2(null, null, null, null, null, null, intent)
        1 -> {
            val activity = if (requestCode == -1) intent else null
            // Returns null on non-success or a missing intent, and returns the single data Uri
            // directly when one is present. Otherwise clip item Uris go into a LinkedHashSet,
            // which drops duplicates and keeps their order.
            if (activity == null) null else activity.data ?: run {
                val uris = LinkedHashSet<Uri>()
                activity.data?.let { uris.add(it) }
                activity.clipData?.let { clip ->
                    for (index in 0 until clip.itemCount) {
                        clip.getItemAt(index).uri?.let { uris.add(it) }
                    }
                }
                val items = if (uris.isEmpty()) kotlin.collections.v_2.c else ArrayList(uris)
                kotlin.collections.n_2.i0(items)
            }
        }
        // This is true only when the result is success, the intent exists, and some grant result
        // equals 0, the platform's PERMISSION_GRANTED value. A missing results array gives false.
        2 -> intent != null && requestCode == -1 && intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")?.any { it == 0 } ?: false
        else -> d.a_2(intent, requestCode)
    }
}
