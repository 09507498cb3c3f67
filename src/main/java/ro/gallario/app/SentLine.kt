package ro.gallario.app

/** O linie dintr-o serie. */
data class SentLine(val name: String, val dept: String, val qty: Int, val options: List<SentOpt>, val note: String, val total: Double)
