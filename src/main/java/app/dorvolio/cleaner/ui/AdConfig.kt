package app.dorvolio.cleaner.ui

/** Ad settings. */
object AdConfig {
    /** Ad unit id of the banner (standard 50dp AdSize.BANNER). */
    val BANNER_UNIT = "ca-app-pub-0000000000000000/0000000000"
}
