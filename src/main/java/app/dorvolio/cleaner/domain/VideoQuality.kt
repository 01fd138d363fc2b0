/*
 * Video presets that pair a maximum height with a bitrate.
 */
package app.dorvolio.cleaner.domain

enum class VideoQuality(val maxHeight: Int, val bitrate: Int) {  // bitrate in bits/sec
    /**
     * Example: BALANCED is 720 px tall at 2.8 Mbit/s.
     */
    HIGH(1080, 6_000_000), BALANCED(720, 2_800_000), SMALL(480, 1_300_000)
}
