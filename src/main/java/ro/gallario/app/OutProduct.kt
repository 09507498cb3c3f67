package ro.gallario.app

/** A product the station has marked out of stock. */
data class OutProduct(val id: String, val name: String)
