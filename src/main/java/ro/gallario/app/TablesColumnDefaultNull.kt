package ro.gallario.app

/** column: default content type per item — null. */
internal object TablesColumnDefaultNull : (TableSum) -> Nothing? { override fun invoke(x: TableSum): Nothing? = null }
