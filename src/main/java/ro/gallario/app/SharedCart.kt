package ro.gallario.app

/** Comanda comună a mesei: chelnerii, liniile și starea de trimitere. */
data class SharedCart(
    val waiters: List<SharedWaiter>,
    val lines: List<SharedLine>,
    val iAmReady: Boolean,
    val waitingFor: List<String>,
    val canSend: Boolean,
)
