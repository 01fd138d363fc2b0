/*
 * Builds one shared instance each of the media, app, photo and video data classes.
 */
package app.dorvolio.cleaner

import android.content.Context
import app.dorvolio.cleaner.data.AppRepository
import app.dorvolio.cleaner.data.MediaRepository
import app.dorvolio.cleaner.data.PhotoCompressor
import app.dorvolio.cleaner.data.VideoCompressor

/** The app's data classes, built once from the application context. */
class AppContainer(context: Context) {
    /**
     * Each class gets the application context, never the caller's context itself.
     */
    private val app = context.applicationContext
    val media = MediaRepository(app)
    val apps = AppRepository(app)
    val photo = PhotoCompressor(app)
    val video = VideoCompressor(app)
}
