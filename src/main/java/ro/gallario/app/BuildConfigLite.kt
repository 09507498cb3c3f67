/*
 * Exposes the app version string as a compile-time constant.
 */
package ro.gallario.app

object BuildConfigLite {
    const val VERSION = "0.13"
}
