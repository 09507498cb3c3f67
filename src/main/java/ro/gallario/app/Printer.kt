package ro.gallario.app

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.Date

/**
 * Kitchen ticket printing: the ticket is built as compact HTML (thermal paper) and sent to
 * Android's PrintManager through a hidden WebView.
 */
object Printer {
    const val STYLE = """body{font-family:monospace;width:72mm;margin:0;padding:2mm;font-size:12pt}
            h1{font-size:20pt;margin:0;text-align:center} h2{font-size:13pt;margin:0 0 2mm;text-align:center}
            p{margin:0} .l{font-weight:bold;margin-top:2mm;font-size:13pt} .s{padding-left:6mm} hr{border:0;border-top:1px dashed #000;margin:2mm 0}
            table{width:100%;border-collapse:collapse} td{vertical-align:top;padding:0.5mm 0} td.r{text-align:right;white-space:nowrap}"""

    /**
     * & is replaced first so the &lt; and &gt; entities it inserts are not escaped again.
     */
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Hidden WebViews, each kept alive until its page has been handed to PrintManager. */
    private val web = mutableSetOf<WebView>()

    fun html(ctx: Context, title: String, html: String, onSent: () -> Unit = {}) {
        val wv = WebView(ctx)
        // Holding the reference keeps the WebView alive until onPageFinished runs. A second call
        // before then adds its own.
        web += wv
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Any failure to reach PrintManager is swallowed, and onSent is then not called.
                // The reference is released either way.
                try {
                    val pm = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    pm.print(title, view.createPrintDocumentAdapter(title), PrintAttributes.Builder().build())
                    onSent()
                } catch (_: Throwable) {}
                web -= view
            }
        }
        // The page is self-contained with an inline style, so no base URL is needed.
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    fun print(ctx: Context, t: Ticket, onSent: () -> Unit) {
        // Extras print uppercase and notes as written. An empty extra or note adds no line.
        val items = t.lines.joinToString("") { l ->
            "<p class=l>${l.qty} x ${esc(l.name)}</p>" +
            (if (l.extra.isNotEmpty()) "<p class=s>${esc(l.extra.uppercase())}</p>" else "") +
            (if (l.note.isNotEmpty()) "<p class=s>NOTE: ${esc(l.note)}</p>" else "")
        }
        val now = System.currentTimeMillis()
        // Counts units, not lines: two lines with qty 2 and 3 print "5 products".
        val products = t.lines.sumOf { it.qty }
        val allergies = if (t.allergies.isNotEmpty())
            "<p><b>*** ${esc("ALLERGIES: " + t.allergies.joinToString(", "))} ***</b></p>" else ""
        val html = """
            <html><head><meta charset="utf-8"><style>$STYLE
            </style></head><body>
            <h1>GALLARIO</h1><h2>${deptName(t.dept).uppercase()} ORDER</h2><hr>
            <p>Table: ${t.table} · Waiter: ${esc(t.waiter)}</p><p>In: ${stamp.format(Date(t.createdAt))}</p><p>${t.people} people</p>
            $allergies
            <hr>$items<hr>
            <p>$products products</p><p>Printed ${hhmm.format(Date(now))}</p>
            </body></html>
        """.trimIndent()
        html(ctx, "Gallario · Table ${t.table}", html, onSent)
    }
}
