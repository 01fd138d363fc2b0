/*
 * Summary figures: large files, videos, similar groups, app count, and nullable 24-hour network
 * bytes.
 */
package app.dorvolio.cleaner.presentation

data class SmartSummary(
    val largeCount: Int, val largeBytes: Long,
    val videoCount: Int, val videoBytes: Long,
    val similarGroups: Int, val similarReclaimable: Long,
    val appCount: Int,
    val netBytes24h: Long?,
)
