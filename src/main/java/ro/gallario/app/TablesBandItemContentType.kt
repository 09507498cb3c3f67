package ro.gallario.app

/** band: content type per table. */
internal class TablesBandItemContentType(private val contentType: (TableSum) -> Any?, private val items: List<TableSum>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
