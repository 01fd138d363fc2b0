package app.dorvolio.cleaner.domain

/** Why an image was flagged. */
enum class ImageIssue { SIMILAR, BLURRY, SCREENSHOT }
