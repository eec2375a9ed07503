package app.ptp2

import java.io.File
import java.io.FileFilter

/**
 * Accepts the ".tmp" files that PtpDevice.downloadObject streams into before renaming them.
 */
class TempFileFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile && file.name.endsWith(".tmp")
}
