package ro.gallario.app

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.runtime.MutableState

// Un card pe bon. Acceptarea și finalizarea merg la server; refuzul și verificarea doar rețin id-ul bonului.
internal fun LazyStaggeredGridScope.ticketItems(
    tickets: List<Ticket>,
    serverNow: Long,
    vm: Vm,
    print: (Ticket) -> Unit,
    refusingId: MutableState<String?>,
    checkingId: MutableState<String?>,
) {
    // Each card's lambdas capture its own ticket t, so actions hit that id; all cards share one
    // vm.busy flag.
    items(tickets) { t ->
        TicketCard(
            t,
            serverNow,
            vm.busy,
            { vm.ticket(t.id, "accept") },
            { refusingId.value = t.id },
            { vm.ticket(t.id, "done") },
            { print(t) },
            { checkingId.value = t.id },
        )
    }
}
