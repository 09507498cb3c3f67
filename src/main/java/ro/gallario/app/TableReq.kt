/*
 * Immutable record of a table request, with its status and expiry time.
 */
package ro.gallario.app

data class TableReq(val id: String, val kind: String, val status: String, val tableId: String,
                    val table: Int, val fromName: String, val ownerName: String, val expiresAt: Long)
