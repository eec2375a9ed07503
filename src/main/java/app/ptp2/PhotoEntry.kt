package app.ptp2

/**
 * One photo on the camera as the photo lists report it.
 */
class PhotoEntry(
    val handle: Int,
    val objectFormat: Int,
    val compressedSize: Int,
    val width: Int,
    val height: Int,
    val filename: String,
)
