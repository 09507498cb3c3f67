package ro.gallario.app

/** O serie din istoricul notelor chelnerului. */
data class Round(
    val seq: Int,
    val sentAt: Long,
    val waiterName: String,
    val lines: List<SentLine>,
    val depts: Map<String, DeptState> = emptyMap()   // dept -> status
)
