package ro.gallario.app

/**
 * Item key that gives no key for any item.
 */
private object NullKey : (Any) -> Any? {
    /**
     * Returning null for every item leaves items keyed by position alone.
     */
    override fun invoke(item: Any): Any? = null
}
