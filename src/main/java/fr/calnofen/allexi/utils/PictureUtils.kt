package fr.calnofen.allexi.utils

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min

object PictureUtils {
    const val TAG = "PictureUtils"//Tag

    /**
     * fonction qui retourne la photo , ayant un lien donne et une résolution spécifie (Résolution de l'ecran)
     *
     * @param photoPath le lien de l'image
     * @param targetW   la longeure de l'image
     * @param targetH   la largeure de l'image
     * @return retourne le bitmap, null si erreur
     */
    fun getPic(photoPath: String, targetW: Int, targetH: Int): Bitmap? {
        // A zero target would divide by zero when computing the scale, so no decode is attempted.
        if (targetW == 0 || targetH == 0) return null
        val bmOptions = BitmapFactory.Options()
        // This first pass reads only outWidth and outHeight and allocates no pixels.
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(photoPath, bmOptions)
        val photoW = bmOptions.outWidth
        val photoH = bmOptions.outHeight
        // Determine how much to scale down the image
        val scaleFactor = max(1, min(photoW / targetW, photoH / targetH))
        // This must be reset, or the second decode would again return no pixels.
        bmOptions.inJustDecodeBounds = false
        // Example: a 4000x3000 photo for a 1000x1000 target gives min(4, 3) = 3, which the decoder
        // rounds down to a power of two, 2. The factor is never below 1, so images are never
        // enlarged.
        bmOptions.inSampleSize = scaleFactor
        // The result is null when the file is missing or is not a readable image.
        return BitmapFactory.decodeFile(photoPath, bmOptions)
    }

    fun deletePic(photoPath: String) {
        val newFile = File(photoPath)
        newFile.delete()
    }

    /**
     * Encode une image bitmap en Base64.
     *
     * @param image la source [Bitmap] de l'image à convertir.
     * @return la représentation en Base64 de l'image, en ByteArray.
     */
    fun encodeTobase64(image: Bitmap?): ByteArray? {
        if (image == null) return null
        val byteArrayImage = encodeToByteArray(image)
        // DEFAULT wraps the encoded output with line breaks.
        val encodeByte = Base64.encode(byteArrayImage, Base64.DEFAULT)
        Utils.loge(TAG, "Bitmap to byteArray base64\nTaille de l'image : ${encodeByte?.size}")
        return encodeByte
    }

    /**
     * Encode un ByreArray en String.
     *
     * @param b le [ByteArray] de l'image à convertir.
     * @return la représentation String de l'images
     */
    fun encodeTobase64(b: ByteArray): String {
        val imageEncoded = Base64.encodeToString(b, Base64.DEFAULT)
        Utils.loge(TAG, "ByteArray to string base64\nTaille de l'image : ${imageEncoded.length}")
        return imageEncoded
    }

    /**
     * Encode une image bitmap en ByteArray (JPEG).
     *
     * @param image la source [Bitmap] de l'image à convertir.
     * @return la représentation ByteArray de l'image.
     */
    fun encodeToByteArray(image: Bitmap?): ByteArray? {
        if (image == null) return null
        val baos = ByteArrayOutputStream()
        // The image is saved as JPEG at quality 100, so any transparency is lost.
        image.compress(CompressFormat.JPEG, 100, baos)
        val imageInByte = baos.toByteArray()
        Utils.loge(TAG, "Bitmap to byteArray\nTaille de l'image : ${imageInByte.size}")
        return imageInByte
    }

    /**
     * Décode une image String en une image Bitmap.
     *
     * @param input La représentation String de l'image.
     * @return le Bitmap représente l'image.
     */
    fun decodeBase64(input: String?): Bitmap? {
        val decodedByte = Base64.decode(input, Base64.DEFAULT)
        // The result is null when the decoded bytes are not an image, and malformed Base64 throws
        // IllegalArgumentException.
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.size)
    }
}
