package app.ptp2

/**
 * States reported to ScanListener.onStateChanged while monitoring.
 */
enum class MonitorState {
    RECONNECTING,
    MONITORING,
    ERROR,
}
