package app.dorvolio.cleaner.domain

/** Photo compression presets (max edge px, JPEG quality). */
enum class PhotoQuality(val maxEdge: Int, val jpeg: Int) {
    /**
     * Both limits drop together, e.g. SMALL caps the longer edge at 1600 px at quality 65.
     */
    HIGH(4096, 90), BALANCED(2560, 80), SMALL(1600, 65)
}
