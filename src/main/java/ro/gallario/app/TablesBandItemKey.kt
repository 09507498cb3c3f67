package ro.gallario.app

/** band: key per table. */
internal class TablesBandItemKey(private val key: (TableSum) -> Any, private val items: List<TableSum>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
