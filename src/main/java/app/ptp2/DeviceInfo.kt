package app.ptp2

/**
 * The DeviceInfo strings and the operation codes the camera supports, as PtpDevice parses them.
 */
class DeviceInfo(
    @JvmField val manufacturer: String,
    @JvmField val model: String,
    @JvmField val version: String,
    @JvmField val serialNumber: String,
    @JvmField val operationsSupported: List<Int>,
)
