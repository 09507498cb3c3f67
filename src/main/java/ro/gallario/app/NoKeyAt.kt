/*
 * Gives a null key for every index, after reading the item there.
 */
package ro.gallario.app

private class NoKeyAt(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read makes an out-of-range index throw, as the keyed lookups do.
        items[index]; return null
    }
}
