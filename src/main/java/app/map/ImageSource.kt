package app.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bumptech.glide.load.ImageHeaderParser

/**
 * An image the decoder reads from: its header (type, EXIF orientation) and its bitmap.
 */
interface ImageSource {
    fun getImageOrientation(): Int

    fun getImageType(): ImageHeaderParser.ImageType

    fun stopGrowingBuffers()

    fun getImageSize(options: BitmapFactory.Options): Bitmap?
}
