package app.dorvolio.cleaner.presentation

/** Default sort is by last-used (oldest-first, so candidates surface at the top). */
enum class AppSort { LAST_USED, SIZE, CACHE }
