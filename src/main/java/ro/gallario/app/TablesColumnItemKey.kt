package ro.gallario.app

/** column: key per table. */
internal class TablesColumnItemKey(private val key: (TableSum) -> Any, private val items: List<TableSum>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
