package ro.gallario.app

/** Process-wide flag telling whether the UI is currently visible. */
object AppState {
    /**
     * Volatile so a write on one thread is seen by reads on others.
     */
    @Volatile
    var visible = false
}
