package app.dorvolio.cleaner.ui

/**
 * What the app can currently see in the user's photo/video library.
 */
enum class MediaAccess { FULL, PARTIAL, NONE }
