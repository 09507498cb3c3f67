package ro.gallario.app

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Date formats of the printouts: day first, 24-hour clock.
internal val stamp = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT)
internal val hhmm = SimpleDateFormat("HH:mm", Locale.ROOT)

/** "Bar" for the bar; every other department is the kitchen. */
internal fun deptName(dept: String): String = if (dept == "bar") "Bar" else "Kitchen"

// A label and an amount on one line.
private fun row(label: String, v: Double, bold: Boolean = false): String {
    val a = "%.2f".format(Locale.ROOT, v)
    return if (bold) "<tr><td><b>${Printer.esc(label)}</b></td><td class=r><b>$a</b></td></tr>"
    else "<tr><td>${Printer.esc(label)}</td><td class=r>$a</td></tr>"
}

private fun page(title: String, body: String) = """
    <html><head><meta charset="utf-8"><style>${Printer.STYLE}
    </style></head><body>
    <h1>GALLARIO</h1><h2>$title</h2><hr>
    $body
    </body></html>
""".trimIndent()

/** X (running) or Z (closing) report of the day's payments. */
fun reportHtml(kind: String, report: JSONObject): String {
    // Totals per payment method, in the order the server gives them.
    val methods = report.optJSONObject("byMethod")
    val byMethod = methods?.keys()?.asSequence()?.joinToString("") { m -> row(m.uppercase(), methods.optDouble(m, 0.0)) }.orEmpty()
    val from = report.optLong("from")
    val body = """
        <p>No. ${report.optInt("number")} · By: ${Printer.esc(report.optString("by"))}</p>
        ${if (from > 0) "<p>From: ${stamp.format(Date(from))}</p>" else ""}
        <p>To: ${stamp.format(Date(report.optLong("at", System.currentTimeMillis())))}</p>
        <p>Receipts: ${report.optInt("receipts")}</p><hr>
        <table>$byMethod</table><hr>
        <table>${row("Tips", report.optDouble("tips", 0.0))}${row("Discounts", report.optDouble("discounts", 0.0))}
        ${row("TOTAL", report.optDouble("total", 0.0), true)}</table><hr>
        ${if (kind == "Z") "<p>The day is closed.</p>" else "<p>The day stays open.</p>"}
        <p>Printed ${hhmm.format(Date())}</p>
    """.trimIndent()
    return page("$kind REPORT", body)
}

/** A paid receipt as kept in the history, for a reprint. */
fun receiptHtml(receipt: JSONObject): String {
    val lines = receipt.optJSONArray("lines")
    val rows = (0 until (lines?.length() ?: 0)).joinToString("") { i ->
        val l = lines!!.getJSONObject(i)
        // A non-empty extra goes on an indented second line in upper case, as on the pre-note.
        val extra = l.optString("extra").let { if (it.isNotEmpty()) "<br>&nbsp;&nbsp;&nbsp;&nbsp;${Printer.esc(it.uppercase())}" else "" }
        "<tr><td>${l.optInt("qty", 1)} x ${Printer.esc(l.optString("name"))}$extra</td>" +
            "<td class=r>${"%.2f".format(Locale.ROOT, l.optDouble("price", 0.0))}</td></tr>"
    }
    val discount = receipt.optDouble("discount", 0.0)
    val tip = receipt.optDouble("tip", 0.0)
    val body = """
        <p>Receipt no. ${receipt.optInt("number")}</p>
        <p>Table: ${receipt.optInt("tableNumber")} · Waiter: ${Printer.esc(receipt.optString("waiterName"))}</p>
        <p>Paid: ${stamp.format(Date(receipt.optLong("at")))}</p><hr>
        <table>$rows</table><hr>
        <table>${if (discount > 0) row("Discount", -discount) else ""}${if (tip > 0) row("Tip", tip) else ""}
        ${row("TOTAL", receipt.optDouble("total", 0.0), true)}</table>
        <p>Paid by ${Printer.esc(receipt.optString("method").uppercase())}</p><hr>
        <p>REPRINT · This is NOT a fiscal receipt.</p><p>Printed ${hhmm.format(Date())}</p>
    """.trimIndent()
    return page("RECEIPT", body)
}
