/*
 * Key function that ignores its item and always returns null.
 */
package ro.gallario.app

val GridItemsDefaultKey: (Any?) -> Nothing? = { null }
