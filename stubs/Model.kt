package ro.gallario.stub

import org.json.JSONArray
import org.json.JSONObject

// Stand-in POS server: the venue's records, kept in memory (see PosStub.kt).

/** An answer with an HTTP status other than 200; sent as {"error": message}. */
class Fail(val status: Int, message: String) : Exception(message)

/** One request as the handlers see it: path parameters, JSON body, device token and session. */
class Req(val params: Map<String, String>, val body: JSONObject, val token: String?, val session: String?) {
    fun p(name: String) = params.getValue(name)
}

class Staff(val id: String, val name: String, val role: String, val pin: String) {
    /** "kitchen" or "bar" for a station, null for the floor (waiter, manager). */
    val station: String? get() = if (role == "kitchen" || role == "bar") role else null
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("role", role)
}

class Device(val token: String, val name: String, val pairedAt: Long)
class Session(val id: String, val staff: Staff, val device: Device)

class Opt(val id: String, val name: String, val price: Double)
class Group(val id: String, val name: String, val min: Int, val max: Int, val items: List<Opt>) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("min", min).put("max", max)
        .put("items", JSONArray(items.map { JSONObject().put("id", it.id).put("name", it.name).put("price", it.price) }))
}

class Product(
    val id: String, val name: String, val category: String, val dept: String, val price: Double?,
    val groups: List<Group>, val allergens: List<String>, val allergensKnown: Boolean,
    val crossSells: List<String>, val nutrition: JSONObject?, val image: String?, val notes: List<String>,
    var out: Boolean,
) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("category", category).put("dept", dept)
        .put("price", price ?: JSONObject.NULL).put("image", image ?: JSONObject.NULL)
        .put("options", JSONArray(groups.map { it.json() })).put("out", out)
        .put("allergens", JSONArray(allergens)).put("allergensKnown", allergensKnown)
        .put("crossSells", JSONArray(crossSells)).put("nutrition", nutrition ?: JSONObject.NULL)

    /** The short form the stock screens read (StockProduct). */
    fun stockJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("category", category).put("out", out)
}

/** A product with its chosen options, quantity and note: a cart line or a sent line. */
class Line(val product: Product, val qty: Int, val options: List<Pair<Opt, Int>>, val note: String) {
    val unit: Double get() = round2((product.price ?: 0.0) + options.sumOf { (o, n) -> o.price * n })
    val total: Double get() = round2(unit * qty)
    /** "2× Ice · Lemon", as the app prints options. */
    val extra: String get() = options.joinToString(" · ") { (o, n) -> if (n > 1) "$n× ${o.name}" else o.name }
    fun optionsJson() = JSONArray(options.map { (o, n) -> JSONObject().put("id", o.id).put("name", o.name).put("qty", n).put("price", o.price) })
    fun with(qty: Int = this.qty, note: String = this.note) = Line(product, qty, options, note)
}

class CartItem(val id: String, val by: Staff, var line: Line)

class Call(val id: String, val ticket: Ticket, val at: Long) {
    var minutes: Int? = null
    var repliedAt = 0L
    var repliedBy = ""
    fun json(): JSONObject = JSONObject().put("id", id).put("at", at).put("minutes", minutes ?: JSONObject.NULL)
        .put("repliedAt", repliedAt).put("repliedBy", repliedBy)
}

class Ticket(val id: String, val dept: String, val table: Table, val round: Round, val lines: List<Line>, val createdAt: Long) {
    var status = "new"
    var acceptedAt = 0L
    var doneAt = 0L
    var printedAt = 0L
    var refusedAt = 0L
    var reason = ""
    var call: Call? = null

    fun json(): JSONObject = JSONObject().put("id", id).put("dept", dept).put("status", status)
        .put("createdAt", createdAt).put("acceptedAt", acceptedAt).put("doneAt", doneAt).put("printedAt", printedAt)
        .put("call", call?.json() ?: JSONObject.NULL)
        .put("tableNumber", table.number).put("people", table.people).put("allergies", JSONArray(table.allergies))
        .put("waiterName", round.by.name).put("round", round.seq)
        .put("lines", JSONArray(lines.map { l ->
            JSONObject().put("productId", l.product.id).put("name", l.product.name).put("qty", l.qty)
                .put("options", l.optionsJson()).put("note", l.note)
                .put("allergens", JSONArray(l.product.allergens)).put("allergensUnknown", !l.product.allergensKnown)
        }))
        .put("refusedAt", refusedAt).put("reason", reason)
}

class Round(val seq: Int, val sentAt: Long, val by: Staff, val lines: List<Line>) {
    /** One ticket per department, in the order the departments first appear in the round. */
    val tickets = LinkedHashMap<String, Ticket>()
}

/** One unit of a sent line on the bill; key = "round.line.unit". */
class Piece(val key: String, val line: Line)

class Payment(
    val id: String, val at: Long, val by: Staff, val method: String, val pieces: List<Piece>,
    val subtotal: Double, val discountPct: Double, val discount: Double, val tip: Double, val total: Double,
    val received: Double?, val change: Double, val approvedBy: String,
) {
    val amount: Double get() = round2(subtotal - discount)
    fun json(): JSONObject = JSONObject().put("id", id).put("at", at).put("by", by.name).put("method", method)
        .put("units", JSONArray(pieces.map { it.key })).put("subtotal", subtotal).put("discountPct", discountPct)
        .put("discount", discount).put("amount", amount).put("tip", tip).put("total", total)
        .put("received", received ?: JSONObject.NULL).put("change", change).put("approvedBy", approvedBy)
}

class Table(val id: String, val number: Int, val people: Int, val allergies: List<String>, var owner: Staff, val openedAt: Long) {
    val waiters = mutableListOf(owner)
    val rounds = ArrayList<Round>()
    val cart = ArrayList<CartItem>()
    val ready = HashSet<String>()       // staff ids that tapped DONE on the shared cart
    val paid = HashSet<String>()        // piece keys
    val payments = ArrayList<Payment>()
    var closedAt = 0L

    /** Every billable unit: lines of refused tickets are not billed. */
    fun pieces(): List<Piece> = rounds.flatMap { r ->
        r.lines.withIndex().filter { (_, l) -> r.tickets[l.product.dept]?.status != "refused" }
            .flatMap { (i, l) -> (0 until l.qty).map { k -> Piece("${r.seq}.$i.$k", l) } }
    }
    fun open(): List<Piece> = pieces().filter { it.key !in paid }
}

/** A join or take-over asked by another waiter. */
class TableRequest(val id: String, val kind: String, val table: Table, val from: Staff, val owner: Staff, val createdAt: Long, val expiresAt: Long) {
    var status = "pending"     // pending, accepted, refused, cancelled
    var answeredAt = 0L
    fun json(): JSONObject = JSONObject().put("id", id).put("kind", kind).put("status", status)
        .put("tableId", table.id).put("tableNumber", table.number).put("fromName", from.name)
        .put("ownerName", owner.name).put("expiresAt", expiresAt).put("createdAt", createdAt).put("answeredAt", answeredAt)
}

class Receipt(val id: String, val number: Int, val table: Table, val payment: Payment) {
    var reprints = 0
    var voidedAt = 0L
    var voidedBy = ""
    var z = 0                  // number of the Z report that holds it, 0 = not yet
    fun json(): JSONObject {
        // Same product, options and price become one row; its price is the row's amount.
        val rows = payment.pieces.groupBy { Triple(it.line.product.name, it.line.extra, it.line.unit) }
        return JSONObject().put("id", id).put("number", number).put("tableNumber", table.number)
            .put("waiterName", payment.by.name).put("at", payment.at).put("method", payment.method)
            .put("lines", JSONArray(rows.map { (k, v) ->
                JSONObject().put("name", k.first).put("extra", k.second).put("qty", v.size).put("unit", k.third).put("price", round2(k.third * v.size))
            }))
            .put("subtotal", payment.subtotal).put("discountPct", payment.discountPct).put("discount", payment.discount)
            .put("tip", payment.tip).put("total", payment.total).put("received", payment.received ?: JSONObject.NULL)
            .put("change", payment.change).put("approvedBy", payment.approvedBy).put("voided", voidedAt != 0L)
            .put("reprints", reprints).put("voidedAt", voidedAt).put("voidedBy", voidedBy)
            .put("z", if (z == 0) JSONObject.NULL else z)
    }
}

class ZReport(val number: Int, val at: Long, val report: JSONObject) {
    var photo: ByteArray? = null
    var photoAt = 0L
}

/** A kitchen request ("ask the kitchen for a product"). */
class KitchenRequest(val id: String, val product: Product, val quantity: Int, val device: Device, val createdAt: Long) {
    var doneAt = 0L
    var doneBy = ""
    fun json(): JSONObject = JSONObject().put("id", id).put("productId", product.id).put("productName", product.name)
        .put("quantity", quantity).put("deviceName", device.name).put("createdAt", createdAt)
        .put("doneAt", if (doneAt == 0L) JSONObject.NULL else doneAt).put("doneBy", if (doneAt == 0L) JSONObject.NULL else doneBy)
}

/** A stock operation made by a command ("no more X" / "we have X"). */
class StockOp(val id: String, val product: Product, val action: String, val transcript: String, val by: String, val at: Long, val detail: String) {
    fun json(): JSONObject = JSONObject().put("id", id).put("productId", product.id).put("productName", product.name)
        .put("action", action).put("transcript", transcript).put("by", by).put("at", at)
        .put("stock", JSONObject().put("status", "done").put("detail", detail))
}

class Item(val id: Long, val name: String, val unit: String)
class Zone(val id: String, val name: String, val items: List<Item>)

class Counted(val qty: Double, val at: Long, val by: String)

class StockCount(val id: String, val number: Int, val zone: Zone, val startedAt: Long, val startedBy: String) {
    val status = "open"
    val lines = HashMap<Long, Counted>()
    fun json(): JSONObject = JSONObject().put("id", id).put("number", number).put("zone", zone.id).put("zoneName", zone.name)
        .put("status", status).put("startedAt", startedAt).put("startedBy", startedBy)
        .put("lines", JSONArray(zone.items.map { i ->
            val c = lines[i.id]
            JSONObject().put("itemId", i.id).put("name", i.name).put("unit", i.unit)
                .put("qty", c?.qty ?: JSONObject.NULL).put("countedAt", c?.at ?: 0L).put("countedBy", c?.by ?: "")
        }))
}

fun round2(x: Double): Double = Math.round(x * 100) / 100.0

fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
