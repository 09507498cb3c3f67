package ro.gallario.app

// Un bon de comandă trimis la o secție.
data class Ticket(
    val id: String, val dept: String, val status: String,
    val createdAt: Long, val acceptedAt: Long, val doneAt: Long, val printedAt: Long,
    val call: TicketCall?, val table: Int, val people: Int, val allergies: List<String>,
    val waiter: String, val round: Int, val lines: List<TicketLine>,
    val refusedAt: Long = 0, val reason: String = ""
)
