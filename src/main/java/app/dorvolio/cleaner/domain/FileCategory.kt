/*
 * Fixed set of seven categories; every MediaItem carries exactly one.
 */
package app.dorvolio.cleaner.domain

enum class FileCategory { IMAGES, VIDEOS, AUDIO, DOCUMENTS, ARCHIVES, APKS, OTHER }
