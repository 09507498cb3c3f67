package ro.gallario.app

/** column: content type per table. */
internal class TablesColumnItemContentType(private val contentType: (TableSum) -> Any?, private val items: List<TableSum>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
