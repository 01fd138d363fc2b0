package app.dorvolio.cleaner.domain

/** Per-app traffic for a period, split into Wi-Fi and mobile bytes. */
data class AppTraffic(
    val packageName: String,
    val label: String,
    val wifiBytes: Long,
    val mobileBytes: Long
) {
    /**
     * Computed on each read, e.g. 3 MB Wi-Fi plus 2 MB mobile gives 5 MB.
     */
    val total: Long get() = wifiBytes + mobileBytes
}
