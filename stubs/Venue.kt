package ro.gallario.stub

import java.text.Normalizer
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stand-in POS server's whole state, in memory, built from the seed file. Every handler runs
 * under the PosStub lock; changes queue events (drain) that PosStub pushes on GET /events.
 */
class Venue(seed: JSONObject) {
    var now: () -> Long = System::currentTimeMillis

    val name: String = seed.optString("venue", "Sample Bistro")
    private val pairingCode = seed.getString("pairingCode")
    private val allergies = seed.optJSONArray("allergies").strings()
    private val allergensKnown = seed.optBoolean("allergensKnown")
    private val reasons = seed.optJSONArray("reasons").strings()
    private val alertAfterMs = seed.optLong("alertAfterMs", 600_000L)
    private val takeoverMs = seed.optLong("takeoverMs", 60_000L)
    private val tableNumbers = seed.optJSONArray("tables")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()
    private val categories = seed.optJSONArray("categories").strings()
    private val release = seed.optJSONObject("release")

    val staff = seed.getJSONArray("staff").objects().map {
        Staff(it.getString("id"), it.getString("name"), it.getString("role"), it.getString("pin"))
    }
    val products = LinkedHashMap<String, Product>()
    private val zones = seed.optJSONArray("zones").objects().map { z ->
        Zone(z.getString("id"), z.getString("name"), z.optJSONArray("items").objects().map {
            Item(it.getLong("id"), it.getString("name"), it.optString("unit"))
        })
    }

    private val devices = HashMap<String, Device>()
    private val sessions = LinkedHashMap<String, Session>()
    private val tables = ArrayList<Table>()                      // open tables, in opening order
    private val tickets = ArrayList<Ticket>()
    private val calls = ArrayList<Call>()
    private val requests = ArrayList<TableRequest>()
    private val approvals = HashMap<String, Pair<Staff, Long>>()  // id -> manager, expiry
    private val receipts = ArrayList<Receipt>()
    private val zReports = ArrayList<ZReport>()
    private var dayClosedAt = 0L
    private val kitchenRequests = ArrayList<KitchenRequest>()
    private val counts = ArrayList<StockCount>()
    private val usedNotes = HashMap<String, MutableMap<String, Int>>()  // productId -> note -> times sent
    private val seq = HashMap<String, Int>()
    private val outbox = ArrayList<Pair<String, JSONObject>>()

    init {
        for (p in seed.getJSONArray("products").objects()) {
            val id = p.getString("id")
            products[id] = Product(
                id, p.getString("name"), p.getString("category"), p.optString("dept", "kitchen"),
                if (p.isNull("price")) null else p.getDouble("price"),
                p.optJSONArray("options").objects().map { g ->
                    Group(g.getString("id"), g.getString("name"), g.optInt("min"), g.optInt("max"),
                        g.optJSONArray("items").objects().map { Opt(it.getString("id"), it.getString("name"), it.optDouble("price", 0.0)) })
                },
                p.optJSONArray("allergens").strings(), p.optBoolean("allergensKnown", true),
                p.optJSONArray("crossSells").strings(), p.optJSONObject("nutrition"),
                if (p.isNull("image")) null else p.optString("image").ifEmpty { null },
                p.optJSONArray("notes").strings(), p.optBoolean("out"),
            )
        }
        // Tables already open when the server starts, made through the same steps as live ones.
        for (o in seed.optJSONArray("open").objects()) {
            val w = staffById(o.getString("waiter"))
            val t = openTable(w, o.getInt("number"), o.optInt("people", 2), o.optJSONArray("allergies").strings())
            for (r in o.optJSONArray("rounds").objects()) sendRound(t, w, r.getJSONArray("lines").objects().map { line(it) })
        }
        outbox.clear()
    }

    // ── plumbing ────────────────────────────────────────────────────────────────

    fun drain(): List<Pair<String, JSONObject>> = ArrayList(outbox).also { outbox.clear() }
    private fun emit(type: String, data: JSONObject = JSONObject()) {
        // One "pos" per change is enough: every pos event makes the app reload.
        if (type == "pos" && outbox.any { it.first == "pos" }) return
        outbox += type to data
    }
    private fun next(prefix: String): String = prefix + (seq.merge(prefix, 1) { a, b -> a + b }!!)
    private fun staffById(id: String) = staff.firstOrNull { it.id == id } ?: throw IllegalStateException("seed: no staff $id")

    fun paired(token: String?) = token != null && token in devices

    private fun device(r: Req): Device =
        r.token?.let { devices[it] } ?: throw Fail(401, "This device is not paired. Pair it again.")

    private fun session(r: Req): Session {
        val d = device(r)
        val s = r.session?.let { sessions[it] }
        if (s == null || s.device !== d) throw Fail(401, "Signed out. Sign in again with your PIN.")
        return s
    }

    /** A waiter or manager (the order screen). */
    private fun floor(r: Req): Staff = session(r).staff.also {
        if (it.station != null) throw Fail(403, "Only waiters and managers can do this")
    }

    private fun manager(r: Req): Staff = session(r).staff.also {
        if (it.role != "manager") throw Fail(403, "Only a manager can do this")
    }

    private fun table(id: String): Table = tables.firstOrNull { it.id == id } ?: throw Fail(404, "This table is closed")
    private fun product(id: String): Product = products[id] ?: throw Fail(404, "Unknown product $id")

    /** Runs on every request and every second: a take-over whose time ran out goes through. */
    fun sweep() {
        val t = now()
        requests.filter { it.status == "pending" && it.kind == "takeover" && it.expiresAt in 1..t }.forEach { accept(it) }
    }

    // ── pairing and sign-in ─────────────────────────────────────────────────────

    fun pair(r: Req): JSONObject {
        val code = r.body.optString("code").trim()
        if (code.isEmpty()) throw Fail(400, "Type the pairing code")
        if (!code.equals(pairingCode, ignoreCase = true)) throw Fail(400, "Wrong pairing code")
        val name = r.body.optString("name").trim().ifEmpty { "Device " + (devices.size + 1) }
        val d = Device(UUID.randomUUID().toString(), name, now())
        devices[d.token] = d
        return JSONObject().put("token", d.token).put("venue", this.name).put("deviceName", d.name)
    }

    fun signIn(r: Req): JSONObject {
        val d = device(r)
        val pin = r.body.optString("pin").trim()
        if (!pin.matches(Regex("\\d{4}"))) throw Fail(400, "The PIN has 4 digits")
        val w = staff.firstOrNull { it.pin == pin } ?: throw Fail(400, "Wrong PIN")
        val s = Session(UUID.randomUUID().toString(), w, d)
        sessions[s.id] = s
        return JSONObject().put("session", s.id).put("waiter", w.json())
    }

    fun signOut(r: Req): JSONObject {
        sessions.remove(session(r).id)
        return JSONObject().put("ok", true)
    }

    // ── catalog ─────────────────────────────────────────────────────────────────

    private fun sortedProducts() = products.values.sortedWith(compareBy<Product>({ categories.indexOf(it.category).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it.name }))

    fun catalog(r: Req): JSONObject {
        device(r)
        val cats = categories.filter { c -> products.values.any { it.category == c } } +
            products.values.map { it.category }.distinct().filter { it !in categories }
        return JSONObject()
            .put("categories", JSONArray(cats.map { c -> JSONObject().put("name", c).put("count", products.values.count { it.category == c }) }))
            .put("products", JSONArray(products.values.map { it.json() }))
            .put("allergies", JSONArray(allergies)).put("allergensKnown", allergensKnown)
    }

    fun stockProducts(r: Req): JSONObject {
        device(r)
        return JSONObject().put("products", JSONArray(sortedProducts().map { it.stockJson() }))
    }

    fun notes(r: Req): JSONObject {
        session(r)
        val p = product(r.p("id"))
        val used = usedNotes[p.id].orEmpty().entries.sortedByDescending { it.value }.map { it.key }
        return JSONObject().put("notes", JSONArray((used + p.notes).distinct().take(8)))
    }

    private fun setOut(p: Product, out: Boolean) {
        if (p.out == out) return
        p.out = out
        emit("stock", JSONObject().put("productId", p.id).put("name", p.name).put("out", out))
    }

    fun out(r: Req): JSONObject {
        session(r)
        val p = product(r.body.optString("productId"))
        if (!r.body.has("out")) throw Fail(400, "Say whether the product is out")
        setOut(p, r.body.getBoolean("out"))
        emit("pos")
        return JSONObject().put("product", p.stockJson())
    }

    // ── tables ──────────────────────────────────────────────────────────────────

    private fun tableJson(t: Table, me: Staff, detail: Boolean): JSONObject {
        val pieces = t.pieces()
        val o = JSONObject().put("id", t.id).put("number", t.number).put("people", t.people)
            .put("allergies", JSONArray(t.allergies)).put("waiterName", t.owner.name).put("mine", me in t.waiters)
            .put("products", pieces.size).put("total", round2(pieces.sumOf { it.line.unit }))
            .put("owner", t.owner === me).put("waiters", JSONArray(t.waiters.map { it.name })).put("openedAt", t.openedAt)
        if (!detail) return o
        val open = pieces.filter { it.key !in t.paid }
        val left = round2(open.sumOf { it.line.unit })
        val blocked = when {
            t.owner !== me && me.role != "manager" -> "Only ${t.owner.name} can cash in"
            t.rounds.isEmpty() -> "Nothing has been sent yet"
            open.isEmpty() -> "Nothing is left to pay"
            else -> ""
        }
        o.put("rounds", JSONArray(t.rounds.map { r ->
            JSONObject().put("seq", r.seq).put("sentAt", r.sentAt).put("waiterName", r.by.name)
                .put("lines", JSONArray(r.lines.map { l ->
                    JSONObject().put("productId", l.product.id).put("name", l.product.name).put("dept", l.product.dept)
                        .put("qty", l.qty).put("options", l.optionsJson()).put("note", l.note).put("total", l.total)
                }))
                .put("depts", JSONArray(r.tickets.values.map { JSONObject().put("dept", it.dept).put("status", it.status).put("reason", it.reason) }))
        }))
        o.put("canCashIn", blocked.isEmpty()).put("cashInBlocked", blocked.ifEmpty { null } ?: JSONObject.NULL)
            .put("paid", round2(t.payments.sumOf { it.amount })).put("left", left)
        // The shared cart exists once several waiters work on the table (or lines are still in it).
        if (t.waiters.size > 1 || t.cart.isNotEmpty()) {
            val waiting = t.waiters.filter { it !== me && it.id !in t.ready }
            o.put("shared", JSONObject()
                .put("waiters", JSONArray(t.waiters.map { w -> JSONObject().put("name", w.name).put("me", w === me).put("ready", w.id in t.ready) }))
                .put("lines", JSONArray(t.cart.map { c ->
                    JSONObject().put("id", c.id).put("byName", c.by.name).put("mine", c.by === me)
                        .put("productId", c.line.product.id).put("name", c.line.product.name).put("qty", c.line.qty)
                        .put("options", c.line.optionsJson()).put("note", c.line.note).put("total", c.line.total)
                }))
                .put("iAmReady", me.id in t.ready).put("waitingFor", JSONArray(waiting.map { it.name }))
                .put("canSend", t.cart.isNotEmpty() && waiting.isEmpty() && me in t.waiters))
        }
        return o
    }

    private fun answer(t: Table, me: Staff) = JSONObject().put("table", tableJson(t, me, true))

    fun tables(r: Req): JSONObject {
        val me = session(r).staff
        val t = now()
        val recent = t - 10 * 60_000L
        val live = requests.filter { it.status != "cancelled" }
        return JSONObject()
            .put("tables", JSONArray(tables.map { tableJson(it, me, false) }))
            .put("calls", JSONArray(calls.filter { it.repliedAt == 0L && it.ticket.table.closedAt == 0L && me in it.ticket.table.waiters }.map { c ->
                JSONObject().put("id", c.id).put("dept", c.ticket.dept).put("tableNumber", c.ticket.table.number)
                    .put("allergies", JSONArray(c.ticket.table.allergies)).put("ticketId", c.ticket.id).put("at", c.at)
            }))
            .put("dayClosedAt", if (dayClosedAt == 0L) JSONObject.NULL else dayClosedAt)
            .put("requests", JSONObject().put("now", t)
                .put("incoming", JSONArray(live.filter { it.status == "pending" && it.table.owner === me }.map { it.json() }))
                .put("outgoing", JSONArray(live.filter { it.from === me && (it.status == "pending" || it.answeredAt >= recent) }.map { it.json() }))
                .put("lost", JSONArray(live.filter { it.kind == "takeover" && it.status == "accepted" && it.owner === me && it.answeredAt >= recent }.map { it.json() })))
    }

    fun tableDetail(r: Req): JSONObject = answer(table(r.p("id")), session(r).staff)

    private fun openTable(w: Staff, number: Int, people: Int, allergies: List<String>): Table {
        if (number !in tableNumbers) throw Fail(404, "There is no table $number")
        tables.firstOrNull { it.number == number }?.let { throw Fail(409, "Table $number is already open (${it.owner.name})") }
        if (people < 1 || people > 99) throw Fail(400, "Say how many people are at the table")
        val t = Table(next("t"), number, people, allergies.distinct(), w, now())
        tables += t
        emit("pos")
        return t
    }

    fun open(r: Req): JSONObject {
        val me = floor(r)
        if (!r.body.has("number")) throw Fail(400, "Type the table number")
        val t = openTable(me, r.body.getInt("number"), r.body.optInt("people"), r.body.optJSONArray("allergies").strings())
        return answer(t, me)
    }

    /** A line from the app: {productId, qty, note, options: [{groupId, id, qty}]}, checked like the menu says. */
    private fun line(j: JSONObject): Line {
        val p = product(j.optString("productId"))
        val qty = j.optInt("qty", 1)
        if (qty < 1 || qty > 99) throw Fail(400, "Quantity must be between 1 and 99")
        val picked = j.optJSONArray("options").objects().map { o ->
            val g = p.groups.firstOrNull { it.id == o.optString("groupId") } ?: throw Fail(400, "${p.name} has no option group ${o.optString("groupId")}")
            val v = g.items.firstOrNull { it.id == o.optString("id") } ?: throw Fail(400, "${g.name} has no option ${o.optString("id")}")
            Triple(g, v, o.optInt("qty", 1).also { if (it < 1) throw Fail(400, "Option quantity must be at least 1") })
        }
        for (g in p.groups) {
            val n = picked.filter { it.first === g }.sumOf { it.third }
            if (n < g.min) throw Fail(400, "Choose ${g.name} for ${p.name}")
            if (g.max > 0 && n > g.max) throw Fail(400, "At most ${g.max} for ${g.name}")
        }
        // Options keep the menu's order.
        val opts = p.groups.flatMap { g -> g.items.mapNotNull { v -> picked.filter { it.second === v }.sumOf { it.third }.takeIf { it > 0 }?.let { v to it } } }
        return Line(p, qty, opts, j.optString("note").trim().take(200))
    }

    private fun orderable(l: Line) {
        if (l.product.price == null) throw Fail(409, "${l.product.name} has no price yet")
        if (l.product.out) throw Fail(409, "${l.product.name} is out of stock")
    }

    private fun mine(t: Table, me: Staff) {
        if (me !in t.waiters) throw Fail(403, "Table ${t.number} belongs to ${t.owner.name}")
    }

    private fun sendRound(t: Table, by: Staff, lines: List<Line>): Round {
        if (lines.isEmpty()) throw Fail(400, "Nothing to send")
        lines.forEach { orderable(it) }
        val r = Round(t.rounds.size + 1, now(), by, lines)
        for (dept in lines.map { it.product.dept }.distinct()) {
            val k = Ticket(next("k"), dept, t, r, lines.filter { it.product.dept == dept }, r.sentAt)
            r.tickets[dept] = k
            tickets += k
        }
        t.rounds += r
        for (l in lines) if (l.note.isNotEmpty()) usedNotes.getOrPut(l.product.id) { HashMap() }.merge(l.note, 1) { a, b -> a + b }
        emit("pos")
        return r
    }

    fun rounds(r: Req): JSONObject {
        val me = floor(r)
        val t = table(r.p("id"))
        mine(t, me)
        if (r.body.optBoolean("shared")) {
            val waiting = t.waiters.filter { it !== me && it.id !in t.ready }
            if (waiting.isNotEmpty()) throw Fail(409, "Waiting for " + waiting.joinToString(" and ") { it.name })
            sendRound(t, me, t.cart.map { it.line })
            t.cart.clear(); t.ready.clear()
        } else sendRound(t, me, r.body.optJSONArray("lines").objects().map { line(it) })
        return answer(t, me)
    }

    fun cartAdd(r: Req): JSONObject {
        val me = floor(r)
        val t = table(r.p("id"))
        mine(t, me)
        if (me.id in t.ready) throw Fail(409, "You tapped DONE. Undo DONE to add something.")
        val l = line(r.body)
        orderable(l)
        val same = t.cart.firstOrNull { it.by === me && it.line.product === l.product && it.line.extra == l.extra && it.line.note.isEmpty() && l.note.isEmpty() }
        if (same != null) same.line = same.line.with(qty = (same.line.qty + l.qty).coerceAtMost(99))
        else t.cart += CartItem(next("c"), me, l)
        emit("pos")
        return answer(t, me)
    }

    fun cartLine(r: Req): JSONObject {
        val me = floor(r)
        val t = table(r.p("id"))
        mine(t, me)
        if (me.id in t.ready) throw Fail(409, "You tapped DONE. Undo DONE to change the order.")
        val c = t.cart.firstOrNull { it.id == r.p("line") } ?: throw Fail(404, "This line is no longer in the order")
        if (r.body.has("qty")) {
            val q = r.body.getInt("qty")
            if (q <= 0) t.cart.remove(c) else c.line = c.line.with(qty = q.coerceAtMost(99))
        }
        if (r.body.has("note")) c.line = c.line.with(note = r.body.optString("note").trim().take(200))
        emit("pos")
        return answer(t, me)
    }

    fun ready(r: Req): JSONObject {
        val me = floor(r)
        val t = table(r.p("id"))
        mine(t, me)
        if (r.body.optBoolean("ready")) t.ready += me.id else t.ready -= me.id
        emit("pos")
        return answer(t, me)
    }

    // ── join / take over ────────────────────────────────────────────────────────

    fun ask(r: Req): JSONObject {
        val me = floor(r)
        val t = table(r.p("id"))
        val kind = r.body.optString("kind")
        if (kind != "join" && kind != "takeover") throw Fail(400, "Ask to join or to take over")
        if (me in t.waiters) throw Fail(409, "You are already on table ${t.number}")
        if (requests.any { it.table === t && it.from === me && it.status == "pending" }) throw Fail(409, "You already asked ${t.owner.name}")
        val at = now()
        val q = TableRequest(next("q"), kind, t, me, t.owner, at, if (kind == "takeover") at + takeoverMs else 0L)
        requests += q
        emit("pos")
        return JSONObject().put("request", q.json())
    }

    private fun accept(q: TableRequest) {
        val t = q.table
        q.status = "accepted"; q.answeredAt = now()
        if (q.kind == "join") {
            if (q.from !in t.waiters) t.waiters += q.from
        } else {
            val old = t.owner
            t.owner = q.from
            t.waiters.remove(old); t.waiters.remove(q.from); t.waiters.add(0, q.from)
            t.ready -= old.id
            // Whatever else was asked of the old owner for this table lapses.
            requests.filter { it.table === t && it.status == "pending" }.forEach { it.status = "cancelled" }
        }
        emit("pos")
    }

    fun answerRequest(r: Req): JSONObject {
        val me = floor(r)
        val q = requests.firstOrNull { it.id == r.p("id") } ?: throw Fail(404, "This request is gone")
        if (q.status != "pending") throw Fail(409, "This request was already answered")
        if (q.table.owner !== me) throw Fail(403, "Only ${q.table.owner.name} can answer")
        if (r.body.optBoolean("accept")) accept(q) else { q.status = "refused"; q.answeredAt = now(); emit("pos") }
        return JSONObject().put("request", q.json())
    }

    // ── kitchen and bar ─────────────────────────────────────────────────────────

    private fun station(r: Req): String = session(r).staff.station ?: throw Fail(403, "Only the kitchen and the bar have tickets")

    fun liveTickets(r: Req): JSONObject {
        val dept = station(r)
        return JSONObject().put("now", now()).put("reasons", JSONArray(reasons)).put("alertAfterMs", alertAfterMs)
            .put("out", JSONArray(sortedProducts().filter { it.out && it.dept == dept }.map { JSONObject().put("id", it.id).put("name", it.name) }))
            .put("tickets", JSONArray(tickets.filter { it.dept == dept && (it.status == "new" || it.status == "accepted") }.map { it.json() }))
    }

    fun pastTickets(r: Req): JSONObject {
        val dept = station(r)
        return JSONObject().put("now", now())
            .put("tickets", JSONArray(tickets.filter { it.dept == dept && (it.status == "done" || it.status == "refused") }
                .sortedByDescending { maxOf(it.doneAt, it.refusedAt) }.take(50).map { it.json() }))
    }

    fun ticketAction(r: Req): JSONObject {
        val dept = station(r)
        val k = tickets.firstOrNull { it.id == r.p("id") } ?: throw Fail(404, "Unknown ticket")
        if (k.dept != dept) throw Fail(403, "This ticket is for the ${k.dept}")
        val live = k.status == "new" || k.status == "accepted"
        val at = now()
        when (val what = r.p("what")) {
            "accept" -> {
                if (k.status != "new") throw Fail(409, "This ticket is already ${k.status}")
                k.status = "accepted"; k.acceptedAt = at
            }
            "done" -> {
                if (!live) throw Fail(409, "This ticket is already ${k.status}")
                if (k.acceptedAt == 0L) k.acceptedAt = at
                k.status = "done"; k.doneAt = at
            }
            "refuse" -> {
                if (!live) throw Fail(409, "This ticket is already ${k.status}")
                k.status = "refused"; k.refusedAt = at
                k.reason = if (r.body.isNull("reason")) "" else r.body.optString("reason")
                r.body.optJSONArray("outProductIds").strings().forEach { setOut(product(it), true) }
            }
            "print" -> k.printedAt = at
            "call" -> {
                if (k.table.closedAt != 0L) throw Fail(409, "Table ${k.table.number} is closed")
                // A new call replaces one nobody answered yet.
                k.call?.let { if (it.repliedAt == 0L) calls.remove(it) }
                val c = Call(next("call"), k, at)
                k.call = c
                calls += c
            }
            else -> throw Fail(404, "Unknown ticket action $what")
        }
        emit("pos")
        return JSONObject().put("ticket", k.json())
    }

    fun reply(r: Req): JSONObject {
        val me = floor(r)
        val c = calls.firstOrNull { it.id == r.p("id") } ?: throw Fail(404, "This call is gone")
        if (c.repliedAt != 0L) throw Fail(409, "${c.repliedBy} already answered")
        val m = r.body.optInt("minutes", -1)
        if (m < 0 || m > 60) throw Fail(400, "Say in how many minutes you come")
        c.minutes = m; c.repliedAt = now(); c.repliedBy = me.name
        emit("pos")
        return JSONObject().put("call", c.json())
    }

    // ── bill and payment ────────────────────────────────────────────────────────

    fun bill(r: Req): JSONObject {
        val me = floor(r)
        val t = table(r.p("id"))
        if (me !in t.waiters && me.role != "manager") throw Fail(403, "Table ${t.number} belongs to ${t.owner.name}")
        val open = t.open()
        return JSONObject().put("tableNumber", t.number)
            .put("units", JSONArray(open.map { JSONObject().put("key", it.key).put("name", it.line.product.name).put("extra", it.line.extra).put("price", it.line.unit) }))
            .put("paid", round2(t.payments.sumOf { it.amount })).put("paidUnits", t.paid.size)
            .put("left", round2(open.sumOf { it.line.unit }))
    }

    fun approve(r: Req): JSONObject {
        session(r)
        val w = staff.firstOrNull { it.pin == r.body.optString("pin").trim() } ?: throw Fail(400, "Wrong PIN")
        if (w.role != "manager") throw Fail(403, "${w.name} is not a manager")
        val id = UUID.randomUUID().toString()
        approvals[id] = w to now() + 3_600_000L
        return JSONObject().put("approval", id).put("by", w.name)
    }

    fun pay(r: Req): JSONObject {
        val me = floor(r)
        val t = table(r.p("id"))
        if (t.owner !== me && me.role != "manager") throw Fail(403, "Only ${t.owner.name} can cash in table ${t.number}")
        val b = r.body
        val open = t.open()
        val paying = if (!b.has("units")) open else b.getJSONArray("units").strings().distinct().map { k ->
            open.firstOrNull { it.key == k } ?: throw Fail(409, "A chosen product is already paid. Reload the bill.")
        }
        if (paying.isEmpty()) throw Fail(400, "Nothing to pay")
        val protocol = b.optBoolean("protocol")
        val method = if (protocol) "protocol" else b.optString("method")
        when (method) {
            "card", "cash", "protocol" -> {}
            "online" -> throw Fail(400, "Online payment links are not connected yet. Choose CARD or CASH.")
            else -> throw Fail(400, "Choose how they are paying")
        }
        val pct = b.optDouble("discountPct", 0.0)
        if (pct.isNaN() || pct < 0 || pct > 100) throw Fail(400, "The discount must be between 0 and 100%")
        val tip = b.optDouble("tip", 0.0)
        if (tip.isNaN() || tip < 0) throw Fail(400, "The tip cannot be negative")
        var approvedBy = ""
        if (protocol || pct > 0) {
            val a = approvals[b.optString("approval")]
            if (a == null || a.second < now()) throw Fail(403, "A manager must approve the discount")
            approvedBy = a.first.name
        }
        // The same sums as the payment screen: discount and total rounded to cents.
        val sub = round2(paying.sumOf { it.line.unit })
        val off = Math.round(pct * sub) / 100.0
        val total = round2(sub - off + tip)
        var received: Double? = null
        if (method == "cash" && b.has("received") && !b.isNull("received")) {
            received = b.getDouble("received")
            if (received + 0.005 < total) throw Fail(400, "The cash received is less than the total")
        }
        val p = Payment(next("pay"), now(), me, method, paying, sub, pct, off, round2(tip), total,
            received, received?.let { round2(it - total) } ?: 0.0, approvedBy)
        t.payments += p
        paying.forEach { t.paid += it.key }
        val receipt = Receipt(next("rc"), receipts.size + 1, t, p)
        receipts += receipt
        dayClosedAt = 0L   // a sale opens the next fiscal day
        val left = t.open()
        if (left.isEmpty()) {
            t.closedAt = now()
            tables.remove(t)
            requests.filter { it.table === t && it.status == "pending" }.forEach { it.status = "cancelled" }
        }
        emit("pos")
        return JSONObject().put("payment", p.json()).put("closed", left.isEmpty()).put("tableNumber", t.number)
            .put("productsLeft", left.size).put("left", round2(left.sumOf { it.line.unit })).put("receipt", receipt.json())
    }

    // ── stock commands ──────────────────────────────────────────────────────────

    private fun norm(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").replace(Regex("[^a-z0-9]+"), " ").trim()

    // Longest first, so "nu mai avem" wins over "avem" and "we have no" over "we have".
    private val phrases = (listOf(
        "no more", "we have no more", "we have no", "we are out of", "we re out of", "out of", "sold out",
        "nu mai avem", "nu avem", "s a terminat", "s au terminat", "nu mai este", "nu mai sunt",
    ).map { it to "unavailable" } + listOf(
        "we have", "we have more", "we have again", "back in stock", "we got", "avem", "avem iar", "avem din nou", "mai avem", "a venit", "au venit",
    ).map { it to "available" }).sortedByDescending { it.first.length }

    private val fillers = setOf("any", "the", "some", "more", "of", "again", "niste", "nici", "din", "iar", "de")

    /** (action, heard product) of a command, or null when it is not a stock command. */
    private fun parse(text: String): Pair<String, String>? {
        val t = norm(text)
        val (phrase, action) = phrases.firstOrNull { t == it.first || t.startsWith(it.first + " ") } ?: return null
        var words = t.removePrefix(phrase).trim().split(" ").filter { it.isNotEmpty() }
        while (words.isNotEmpty() && words.first() in fillers) words = words.drop(1)
        return action to words.joinToString(" ")
    }

    /** Products whose name holds every heard word (a word may be a start, or a plural, of a name word). */
    private fun match(heard: String): List<Product> {
        products.values.filter { norm(it.name) == heard }.let { if (it.isNotEmpty()) return it }
        val words = heard.split(" ")
        return sortedProducts().filter { p ->
            val name = norm(p.name).split(" ")
            words.all { w -> name.any { n -> n.startsWith(w) || (n.length >= 3 && w.startsWith(n) && w.length - n.length <= 2) } }
        }
    }

    private fun perform(p: Product, action: String, transcript: String, d: Device, repeated: Boolean): JSONObject {
        val out = action == "unavailable"
        val detail = when {
            repeated && out -> "${p.name} was already out of stock."
            repeated -> "${p.name} was already available."
            out -> "${p.name} is out of stock on every device."
            else -> "${p.name} is available again on every device."
        }
        val op = StockOp(next("op"), p, action, transcript, d.name, now(), detail)
        setOut(p, out)
        emit("operation", op.json())
        return JSONObject().put("kind", "operation").put("operation", op.json()).put("repeated", repeated)
    }

    fun command(r: Req): JSONObject {
        val d = device(r)
        val b = r.body
        val said = (listOf(b.optString("transcript")) + b.optJSONArray("alternatives").strings()).filter { it.isNotBlank() }
        val parsed = said.mapNotNull { s -> parse(s)?.let { Triple(s, it.first, it.second) } }
        // The first hypothesis naming a known product wins; otherwise the first that was a command.
        val hit = parsed.firstOrNull { it.third.isNotEmpty() && match(it.third).isNotEmpty() }
        val (text, action, heard) = hit ?: parsed.firstOrNull() ?: return JSONObject().put("kind", "unknown").put("transcript", said.firstOrNull() ?: "")
        if (heard.isEmpty()) return JSONObject().put("kind", "incomplete").put("transcript", text).put("action", action)
        val found = match(heard)
        if (found.isEmpty()) return JSONObject().put("kind", "no_match").put("transcript", text).put("action", action).put("heardProduct", heard)
        val confidence = if (b.has("confidence")) b.getDouble("confidence") else 1.0
        // One product named exactly, heard clearly: done at once. Otherwise the device confirms.
        if (found.size == 1 && norm(found[0].name) == heard && confidence >= 0.6)
            return perform(found[0], action, text, d, found[0].out == (action == "unavailable"))
        return JSONObject().put("kind", "confirm").put("transcript", text).put("action", action)
            .put("candidates", JSONArray(found.map { it.stockJson() })).put("productCertain", found.size == 1)
    }

    fun confirm(r: Req): JSONObject {
        val d = device(r)
        val p = product(r.body.optString("productId"))
        val action = r.body.optString("action")
        if (action != "available" && action != "unavailable") throw Fail(400, "Unknown stock action $action")
        return perform(p, action, r.body.optString("transcript"), d, p.out == (action == "unavailable"))
    }

    // ── asking the kitchen ──────────────────────────────────────────────────────

    fun askMenu(r: Req): JSONObject {
        device(r)
        val kitchen = sortedProducts().filter { it.dept == "kitchen" && !it.out }
        return JSONObject().put("groups", JSONArray(kitchen.groupBy { it.category }.map { (c, ps) ->
            JSONObject().put("name", c).put("products", JSONArray(ps.map { JSONObject().put("id", it.id).put("name", it.name) }))
        }))
    }

    fun askKitchen(r: Req): JSONObject {
        val d = device(r)
        val p = product(r.body.optString("productId"))
        val qty = r.body.optInt("quantity", 1)
        if (qty < 1 || qty > 99) throw Fail(400, "Quantity must be between 1 and 99")
        // Zero-padded ids sort in the order they were asked.
        val q = KitchenRequest("kr%05d".format(kitchenRequests.size + 1), p, qty, d, now())
        kitchenRequests += q
        emit("request", q.json())
        return JSONObject().put("request", q.json())
    }

    fun myRequests(r: Req): JSONObject {
        val d = device(r)
        val since = now() - 2 * 3_600_000L
        return JSONObject().put("requests", JSONArray(kitchenRequests.filter { it.device === d && (it.doneAt == 0L || it.doneAt >= since) }
            .sortedByDescending { it.createdAt }.map { it.json() }))
    }

    fun openRequests(r: Req): JSONObject {
        device(r)
        return JSONObject().put("requests", JSONArray(kitchenRequests.filter { it.doneAt == 0L }.map { it.json() }))
    }

    fun requestDone(r: Req): JSONObject {
        val d = device(r)
        val q = kitchenRequests.firstOrNull { it.id == r.p("id") } ?: throw Fail(404, "Unknown request")
        if (q.doneAt != 0L) throw Fail(409, "${q.doneBy} already got it")
        q.doneAt = now()
        // The person signed in on that device, or the device itself.
        q.doneBy = sessions.values.lastOrNull { it.device === d }?.staff?.name ?: d.name
        emit("request-done", q.json())
        return JSONObject().put("request", q.json())
    }

    // ── admin: reports and receipts ─────────────────────────────────────────────

    /** The receipts since the last Z report (X: the day so far; Z: the same, then the day closes). */
    private fun report(kind: String, by: Staff): JSONObject {
        val since = receipts.filter { it.z == 0 }
        val valid = since.filter { it.voidedAt == 0L }
        fun sum(f: (Payment) -> Double) = round2(valid.sumOf { f(it.payment) })
        val byMethod = JSONObject()
        for (m in listOf("card", "cash", "protocol")) byMethod.put(m, round2(valid.filter { it.payment.method == m }.sumOf { it.payment.total }))
        return JSONObject().put("kind", kind).put("venue", name).put("number", zReports.size + 1)
            .put("from", zReports.lastOrNull()?.at ?: (since.firstOrNull()?.payment?.at ?: 0L)).put("at", now()).put("by", by.name)
            .put("receipts", valid.size).put("voided", since.size - valid.size)
            .put("subtotal", sum { it.subtotal }).put("discounts", sum { it.discount }).put("tips", sum { it.tip }).put("total", sum { it.total })
            .put("byMethod", byMethod)
    }

    fun xReport(r: Req): JSONObject = report("X", manager(r))

    fun zReport(r: Req): JSONObject {
        val rep = report("Z", manager(r))
        val z = ZReport(zReports.size + 1, now(), rep)
        receipts.filter { it.z == 0 }.forEach { it.z = z.number }
        zReports += z
        dayClosedAt = z.at
        emit("pos")
        return rep
    }

    fun zPhoto(r: Req): JSONObject {
        manager(r)
        val z = zReports.lastOrNull() ?: throw Fail(409, "Print the Z report first")
        val bytes = runCatching { Base64.getDecoder().decode(r.body.optString("jpeg")) }.getOrNull()
        if (bytes == null || bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) throw Fail(400, "The photo is not a JPEG")
        z.photo = bytes; z.photoAt = now()
        return JSONObject().put("ok", true).put("number", z.number).put("photoAt", z.photoAt)
    }

    fun receipts(r: Req): JSONObject {
        manager(r)
        return JSONObject().put("receipts", JSONArray(receipts.reversed().map { it.json() }))
    }

    private fun receipt(id: String) = receipts.firstOrNull { it.id == id } ?: throw Fail(404, "Unknown receipt")

    fun reprint(r: Req): JSONObject {
        manager(r)
        val rc = receipt(r.p("id"))
        rc.reprints++
        return JSONObject().put("receipt", rc.json())
    }

    fun voidReceipt(r: Req): JSONObject {
        val me = manager(r)
        val rc = receipt(r.p("id"))
        if (rc.voidedAt != 0L) throw Fail(409, "Receipt ${rc.number} is already void")
        if (rc.z != 0) throw Fail(409, "Receipt ${rc.number} is in Z report ${rc.z} and cannot be voided")
        rc.voidedAt = now(); rc.voidedBy = me.name
        return JSONObject().put("receipt", rc.json())
    }

    // ── stock counts ────────────────────────────────────────────────────────────

    private fun count(id: String) = counts.firstOrNull { it.id == id } ?: throw Fail(404, "Unknown count")

    fun countsList(r: Req): JSONObject {
        manager(r)
        return JSONObject()
            .put("zones", JSONArray(zones.map { it.name }))
            .put("counts", JSONArray(counts.reversed().map { it.json() }))
    }

    fun countStart(r: Req): JSONObject {
        val me = manager(r)
        val z = r.body.optString("zone").trim()
        val zone = zones.firstOrNull { it.id == z || it.name.equals(z, ignoreCase = true) } ?: throw Fail(404, "There is no zone \u201c$z\u201d")
        val c = StockCount(next("count"), counts.size + 1, zone, now(), me.name)
        counts += c
        return c.json()
    }

    fun countGet(r: Req): JSONObject {
        manager(r)
        return count(r.p("id")).json()
    }

    fun countSave(r: Req): JSONObject {
        val me = manager(r)
        val c = count(r.p("id"))
        val lines = r.body.optJSONArray("lines").objects()
        // Checked first, so a bad line changes nothing.
        for (l in lines) {
            if (c.zone.items.none { it.id == l.optLong("itemId") }) throw Fail(404, "Item ${l.optLong("itemId")} is not in ${c.zone.name}")
            if (!l.isNull("qty") && (l.optDouble("qty").isNaN() || l.optDouble("qty") < 0)) throw Fail(400, "A quantity must be a number, 0 or more")
        }
        for (l in lines) {
            val id = l.getLong("itemId")
            if (l.isNull("qty")) c.lines.remove(id) else c.lines[id] = Counted(l.getDouble("qty"), now(), me.name)
        }
        return c.json()
    }

    // ── app updates ─────────────────────────────────────────────────────────────

    fun latest(r: Req): JSONObject {
        val rel = release ?: throw Fail(404, "No release is published")
        device(r)
        return JSONObject().put("code", rel.getInt("code")).put("name", rel.getString("name"))
            .put("notes", rel.optString("notes")).put("url", "/app/gallario-${rel.getString("name")}.apk")
    }

    /** The release file, or null when the name is not the published one. */
    fun releaseFile(file: String): ByteArray? {
        val rel = release ?: return null
        if (file != "gallario-${rel.getString("name")}.apk") return null
        return releaseBytes(rel)
    }

    // The stand-in's release: a small zip (an APK is one) naming the version.
    private fun releaseBytes(rel: JSONObject): ByteArray {
        val bytes = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(bytes).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("release.json"))
            z.write(rel.toString().toByteArray())
            z.closeEntry()
        }
        return bytes.toByteArray()
    }
}
