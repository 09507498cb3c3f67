/*
 * Pairs a status string with a reason string as one immutable value.
 */
package ro.gallario.app

data class DeptState(val status: String, val reason: String)
