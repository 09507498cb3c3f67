/*
 * When the connection opens, refreshes only if a session exists.
 */
package ro.gallario.app

internal class ConnectOpen(private val vm: Vm) {
  fun run() {
    val s = vm.session
    if (s.length > 0) vm.refresh()
  }
}
