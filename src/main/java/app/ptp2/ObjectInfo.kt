package app.ptp2

/**
 * The ObjectInfo fields PtpDevice keeps from a GetObjectInfo data block.
 */
class ObjectInfo(
    val storageId: Int,
    val objectFormat: Int,
    val compressedSize: Int,
    val width: Int,
    val height: Int,
    val filename: String,
)
