/*
 * Turns a per-item content-type function into a lookup by index; an index outside items throws.
 */
package ro.gallario.app

fun GridItemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { i -> contentType(items[i]) }
