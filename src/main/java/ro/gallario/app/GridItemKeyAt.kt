/*
 * Turns a per-item key function into a lookup by index into items.
 */
package ro.gallario.app

fun GridItemKeyAt(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { i -> key(items[i]) }
