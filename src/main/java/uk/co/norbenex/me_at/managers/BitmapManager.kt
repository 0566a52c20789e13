package uk.co.norbenex.me_at.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Base64
import android.util.LruCache
import uk.co.norbenex.me_at.R
import uk.co.norbenex.me_at.utils.MiscUtils

object BitmapManager {

    /**
     * LruCache's default sizeOf counts each entry as 1, so the cache holds at most 20 bitmaps
     * whatever their byte size. Adding a 21st evicts the least recently used.
     */
    private object CacheManager {
        // 1/7th of the currently free memory
        var cacheSize = (Runtime.getRuntime().freeMemory() / 7).also {
            LogManager.log("Runtime.getRuntime().freeMemory() = ${Runtime.getRuntime().freeMemory()}, cacheSize = $it")
        }

        // Get a maximum number of items which can be stored in the cache in memory
        var lruBitmapCache = LruCache<String, Pair<Bitmap, BitmapDensity>>(20)

        fun getFromCache(imageName: String): Pair<Bitmap, BitmapDensity>? {
            // Returns null on a miss or after eviction; a hit marks the entry most recently used.
            return lruBitmapCache[imageName]
        }

        fun putIntoCache(imageName: String, pair: Pair<Bitmap, BitmapDensity>) {
            // Replaces any existing entry under the same name.
            lruBitmapCache.put(imageName, pair)
        }

        fun clearCache() {
            // Drops the cache's references only; the bitmaps themselves are not recycled.
            lruBitmapCache.evictAll()
        }

        fun clearRecycledBitmaps() {
            // The recycled keys are gathered from a snapshot and removed afterwards, so the cache
            // is not changed while it is being iterated.
            val snapShot = lruBitmapCache.snapshot()
            val recycledSnapShot = mutableMapOf<String, Pair<Bitmap, BitmapDensity>>()

            snapShot.forEach { entry ->
                if (entry.value.first.isRecycled) {
                    recycledSnapShot[entry.key] = entry.value
                }
            }

            recycledSnapShot.forEach { entry ->
                lruBitmapCache.remove(entry.key)
            }
        }

    }

    // Density of a loaded bitmap and its scaling factor
    enum class BitmapDensity (val scalingFactor: Float) {
        /**
         * scalingFactor is the multiplier for the density, e.g. DENSITY_2X is 2.0.
         */
        DENSITY_1X (1.0F),
        DENSITY_2X (2.0F),
        DENSITY_3X (3.0F),
        DENSITY_4X (4.0F)
    }

    /**
     * Shared across callers and loaded again if it has been recycled.
     */
    var emptyNotAvailableBitmap : Bitmap? = null

    /**
     * Return an empty bitmap back to the user if there is no bitmap available
     *
     */
    fun getNotAvailableBitmap(context: Context): Bitmap {
        // Load image not available bitmap
        // If the bitmap hasn't already been loaded, load it from the resource
        if (emptyNotAvailableBitmap == null || emptyNotAvailableBitmap!!.isRecycled) {
            emptyNotAvailableBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.image_not_available)
        }

        return emptyNotAvailableBitmap!!
    }

    /**
     * Create a decoded bitmap from a base64 data string; null when the bytes are no image
     *
     */
    fun createBitmap(base64Content: String,
                     bitmapOptions: BitmapFactory.Options): Bitmap? {
        // Remove data patterns from content
        val base64EncodedString = base64Content
            .replace("data:image/png;base64,", "")
            .replace("data:image/jpeg;base64,", "")

        // Content is encoded in base64, decode it into raw bytes
        val decodedByteArray: ByteArray = Base64.decode(base64EncodedString, Base64.DEFAULT)

        // Decode the bytes into a bitmap
        val newBitmap = BitmapFactory.decodeByteArray(
            decodedByteArray,
            0,
            decodedByteArray.size,
            bitmapOptions
        )

        return newBitmap
    }

    /**
     * Get image bitmap from content string
     *
     * @param imageName Content name of the image asset to load
     * @return Decoded bitmap object
     */
    @JvmOverloads
    fun getBitmap (context: Context, imageName : String, ignoreCache : Boolean = false) : Pair<Bitmap, BitmapManager.BitmapDensity> {

        // Look for image in cache memory first

        if (!ignoreCache) {
            // Check to see if the cached bitmap exists and hasn't been recycled
            // If it exists and hasn't been recycled return what's found in the cache
            CacheManager.getFromCache(imageName)?.let { bitmapObject ->
                if (!bitmapObject.first.isRecycled) {
                    // A recycled cached entry is not returned. Loading falls through to a fresh
                    // load, which overwrites that entry.
                    return bitmapObject
                }
            }
        }

        // No image was found, load it from the raw file content
        val bitmapObject = MiscUtils.loadImage(
            context,
            imageName
        )

        // Put content in cache
        CacheManager.putIntoCache(
            imageName,
            bitmapObject
        )

        // With ignoreCache true the fresh result is still cached, replacing any older entry.
        return bitmapObject
    }

    /**
     * Remove Bitmaps from cache
     *
     */
    fun clearCache () {
        CacheManager.clearCache()
    }

    /**
     * Remove any bitmaps that have been recycled from the cache
     * to ensure no recycled bitmaps ever get returned if they're stored
     * in the cache
     *
     */
    fun clearRecycledBitmaps () {
        CacheManager.clearRecycledBitmaps()
    }

    fun tintImage(bitmap: Bitmap, color: Int): Bitmap? {
        val paint = Paint()
        // SRC_IN keeps the source's alpha and fills it with color, so transparent areas stay
        // transparent.
        paint.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
        // The tinted result is a new ARGB_8888 bitmap of the same size, and the input bitmap is
        // left unchanged.
        val bitmapResult = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapResult)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return bitmapResult
    }
}
