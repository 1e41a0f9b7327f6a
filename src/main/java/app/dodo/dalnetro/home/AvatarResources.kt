/*
 * Resolves avatar ids and decodes avatar bitmaps. normalizeAvatarId trims a raw id, maps legacy
 * ids and falls back to dodo_astronaut. loadAvatar turns a preset id into a webp asset name and
 * decodes it at a density-based size. loadCustomAvatar decodes a base64 photo from shared
 * preferences. Both decoders return null on any failure rather than throwing.
 */
package app.dodo.dalnetro.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Built-in avatar ids and names, plus decoding of avatar bitmaps from the bundled assets
 * and of the custom photo stored by the Flutter side.
 */
internal object AvatarResources {

    // Valid preset avatar ids; custom_photo is not part of this list.
    val AVATAR_IDS = listOf(
        "dodo_gamer", "dodo_designer", "dodo_music", "dodo_sport",
        "dodo_travel", "dodo_coffee", "dodo_sleepy", "dodo_senior",
        "dodo_school", "dodo_girl", "dodo_programmer", "dodo_business",
        "dodo_photographer", "dodo_cinema", "dodo_craftsman",
        "dodo_incognito", "dodo_astronaut",
    )

    // Old avatar ids mapped to the preset ids that replace them.
    private val LEGACY_ID_MAP = mapOf(
        "cat_gray" to "dodo_gamer",
        "cat_black" to "dodo_designer",
        "dog" to "dodo_music",
        "fish" to "dodo_sport",
        "rabbit" to "dodo_travel",
        "bear" to "dodo_coffee",
        "fox" to "dodo_sleepy",
    )

    // Display names of the avatars, in selection order.
    val AVATAR_NAMES = linkedMapOf(
        "dodo_gamer" to "DoDo Gamer",
        "dodo_designer" to "DoDo Designer",
        "dodo_music" to "DoDo Music Lover",
        "dodo_sport" to "DoDo Athlete",
        "dodo_travel" to "DoDo Traveler",
        "dodo_coffee" to "DoDo Coffee Lover",
        "dodo_sleepy" to "DoDo Sleepyhead",
        "dodo_senior" to "DoDo Sage",
        "dodo_school" to "DoDo Schoolchild",
        "dodo_girl" to "DoDo Girl",
        "dodo_programmer" to "DoDo Programmer",
        "dodo_business" to "DoDo Business",
        "dodo_photographer" to "DoDo Photographer",
        "dodo_cinema" to "DoDo Film Lover",
        "dodo_craftsman" to "DoDo Craftsman",
        "dodo_incognito" to "DoDo Incognito",
        "dodo_astronaut" to "DoDo Astronaut",
        "custom_photo" to "avatar_custom_photo",
    )

    private val bitmapCache = HashMap<Any, Any>()

    /**
     * Decodes the preset avatar [avatarId] from the assets, sized for the screen density
     * (at least 64 px). Falls back to dodo_astronaut when the asset cannot be decoded.
     */
    fun loadAvatar(context: Context, avatarId: String): Bitmap? {
        // The target edge is 128 dp in pixels with a 64 px floor: density 2.0 gives 256, and
        // density 0.4 gives 51, which is raised to 64.
        val density = context.resources.displayMetrics.density
        val size = (128 * density).toInt().coerceAtLeast(64)
        // The fallback also goes through decodeAvatarAsset, so the result is still null if
        // dodo-astronaut cannot be decoded either.
        return decodeAvatarAsset(context, size, avatarResourceName(avatarId))
            ?: decodeAvatarAsset(context, size, "dodo-astronaut")
    }

    // Asset file names use '-' where avatar ids use '_'.
    private fun avatarResourceName(avatarId: String): String =
        avatarId.replace('_', '-')

    // Decodes avatars/<resourceName>.webp, downsampled by the largest power of two that keeps
    // 512 px at or above [size]; returns null on any failure.
    private fun decodeAvatarAsset(context: Context, size: Int, resourceName: String): Bitmap? {
        return try {
            var inSampleSize = 1
            // Doubles the sample size while half of 512 at the next step still reaches size: size
            // 256 ends at 2, size 64 ends at 8, and any size above 256 keeps 1.
            while (512 / (inSampleSize * 2) >= size) {
                inSampleSize *= 2
            }
            // use closes the asset stream whether decoding succeeds or throws.
            context.assets.open("avatars/$resourceName.webp")
                .use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }) }
        } catch (e: Throwable) {
            // Catching Throwable covers a missing asset and out-of-memory errors alike, so
            // loadAvatar can fall back.
            null
        }
    }

    // Decodes the custom photo that the Flutter side stores as base64 in its shared preferences;
    // returns null when it is missing, empty or cannot be decoded.
    fun loadCustomAvatar(context: Context): Bitmap? {
        return try {
            // Reading through all with as? String yields null when the key holds a non-string
            // value, instead of throwing a cast error.
            var base64 = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .all["flutter.custom_avatar_base64"] as? String
            // Values that begin with either of these two fixed prefixes are treated as absent.
            if (base64 != null && (base64.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") ||
                        base64.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"))) base64 = null
            // Blank input returns null before decoding; malformed base64 throws and is caught
            // below.
            val bytes = base64?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { Base64.decode(it, Base64.DEFAULT) } ?: return null
            // decodeByteArray returns null for bytes that are not an image, and the method then
            // returns null too.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            bmp
        } catch (e: Throwable) {
            null
        }
    }

    fun normalizeAvatarId(rawId: String?): String {
        // Examples: " cat_black " becomes dodo_designer, null and "dodo_unknown" become
        // dodo_astronaut, and " custom_photo " is returned trimmed.
        val id = rawId?.trim().orEmpty()
        // custom_photo is kept as it is.
        if (id == "custom_photo") return id
        // Old ids are mapped to their replacements.
        val mapped = LEGACY_ID_MAP[id] ?: id
        // Unknown ids fall back to dodo_astronaut.
        return if (mapped in AVATAR_IDS) mapped else "dodo_astronaut"
    }

    // Redrawn by the header when the custom photo changes (its id stays custom_photo)
    val customPhotoVersion = androidx.compose.runtime.mutableIntStateOf(0)
    val cache: HashMap<Any, Any> get() = bitmapCache

    // The picked photo becomes the custom avatar (TaskRunnable2 kind 14, which the avatar sheet's
    // pick starts on the activity's background executor): scaled to 512 px at most, stored as
    // base64 JPEG with custom_photo selected; false when the picture cannot be read.
    fun saveCustomPhoto(activity: Context, url: Uri): Boolean {
        val ok = runCatching {
            // A missing stream or an image that cannot be decoded returns false before
            // anything is written to preferences.
            val input = activity.contentResolver.openInputStream(url) ?: return@runCatching false
            val source = input.use { BitmapFactory.decodeStream(it) } ?: return@runCatching false
            // The longer side is scaled down to 512. For example, 2048x1024 gives a ratio
            // of 0.25 and becomes 512x256. Images whose longer side is at most 512 are
            // kept as they are. coerceAtLeast(1) avoids dividing by zero.
            val max = max(source.width, source.height).coerceAtLeast(1).toFloat()
            val ratio = 512.0f / max
            val bitmap = if(ratio < 1.0f) {
                Bitmap.createScaledBitmap(source,
                        (source.width * ratio).toInt(),
                        (source.height * ratio).toInt(),
                        true)
            }

            else {
                source
            }

            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
            // NO_WRAP produces a single line with no line breaks, so it can be stored as
            // one string value.
            val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            val editor = activity.getSharedPreferences("FlutterSharedPreferences",
                    Context.MODE_PRIVATE).edit()

            // The keys carry the "flutter." prefix used by entries in the
            // FlutterSharedPreferences file.
            val key = "flutter." + "custom_avatar_base64"
            if(base64 == null) {
                editor.remove(key)
            }

            else {
                editor.putString(key, base64)
            }

            // The selected avatar is switched to custom_photo in the same editor, so both
            // values are applied together.
            editor.putString("flutter." + "selected_avatar_id",
                    "custom_photo")
            editor.apply()
            // The cached custom_photo entry is evicted under the cache's lock, so it is
            // not served with the old image.
            synchronized(AvatarResources.cache) {
                AvatarResources.cache.remove("custom_photo")
            }

            true
        }

                .getOrDefault(false)
        customPhotoVersion.intValue++
        return ok
    }
}
