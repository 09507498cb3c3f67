package ro.gallario.app

/**
 * Click handler for a cart line's note: reports the line's index.
 */
internal class NoteClick(
    private val onNote: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    /**
     * Reports the index captured at construction, not the line's current position.
     */
    override fun invoke() {
        onNote(index)
    }
}
