package ro.gallario.app

/** shared spinner + error handling for network calls */
internal class RunBlock(
  private val showBusy: Boolean,
  private val vm: Vm,
  private val block: suspend () -> Unit,
) {
  suspend fun run() {
    if (showBusy) vm.busy = true
    try { block() }
    // unpair before lock: a "not paired" 401 clears the whole pairing, any other 401 only locks
    catch (e: ApiException) {
      // Errors other than ApiException are not caught here; busy is still reset by finally.
      when {
        e.code == 401 && e.message?.contains("not paired") == true -> vm.unpair()
        e.code == 401 -> vm.lock()
        else -> vm.say(caps("Something went wrong"), e.message ?: "", true)
      }
    } finally { if (showBusy) vm.busy = false }
  }
}
