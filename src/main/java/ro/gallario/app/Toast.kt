package ro.gallario.app

// Notificare scurtă.
data class Toast(val title: String, val text: String = "", val bad: Boolean = false, val id: Long = System.nanoTime())
