package app.dorvolio.cleaner

import android.app.Application

/** The application: holds the one [AppContainer] that the screens and view models share. */
class DorvolioApp : Application() {
    val container by lazy { AppContainer(this) }
}
