package ro.gallario.app

/** Un chelner de la masa comună și dacă e gata de trimitere. */
data class SharedWaiter(val name: String, val me: Boolean, val ready: Boolean)
