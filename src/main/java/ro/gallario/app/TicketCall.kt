/*
 * Holds a call's time, optional minutes, and when and by whom it was answered.
 */
package ro.gallario.app

data class TicketCall(val at: Long, val minutes: Int?, val repliedAt: Long, val repliedBy: String)
