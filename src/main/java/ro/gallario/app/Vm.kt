/*
 * Keeps the state of a point-of-sale client as Compose state: device pairing, the signed-in
 * waiter's session, tables and carts, station tickets, kitchen requests and voice or text stock
 * commands. Most network work goes through run, which launches the block in viewModelScope and
 * hands it to RunBlock, so these methods return at once and publish results by assigning state.
 * refresh polls the server and an event stream opened by connect pushes changes, which
 * ConnectEvent, ConnectOpen and ConnectExtraEvent handle. The heard set remembers which ids have
 * already played a sound or been handled. pair must run before connect and signIn, and signIn sets
 * session before refresh.
 */
package ro.gallario.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject

/**
 * Most observable fields are mutableStateOf or mutableStateMapOf, so any assignment recomposes the
 * screens reading them; many setters are private or internal, so changes go through the methods
 * below or same-module helpers.
 */
class Vm(app: Application) : AndroidViewModel(app) {
    val prefs = Prefs(app)

    /**
     * Starts from the stored flag and changes only in pair and unpair.
     */
    var paired by mutableStateOf(prefs.paired); private set
    // Scara UI (0.7..1.4), salvata in preferinte.
    var uiScale by mutableStateOf(prefs.uiScale); private set

    /**
     * Restores the saved theme into the global Theme as soon as the view model is built.
     */
    init { Theme.mode = prefs.themeMode }

    /**
     * Sets the live theme and persists it, so the next start restores the same mode.
     */
    fun theme(mode: String) { Theme.mode = mode; prefs.themeMode = mode }

    fun resize(by: Float) {
        // Rounds to the nearest 0.05 and then clamps: 1.0 + 0.05 gives 21 / 20 = 1.05, while 1.38
        // + 0.05 gives round(28.6) = 29, so 1.45, which is clamped to 1.4.
        uiScale = (Math.round((uiScale + by) * 20) / 20f).coerceIn(0.7f, 1.4f)
        prefs.uiScale = uiScale
    }
    /**
     * Empty means signed out: refresh skips its work and lock sends a sign-out only when this is
     * non-empty.
     */
    internal var session = ""
    var waiter by mutableStateOf<Waiter?>(null); private set
    /**
     * Besides picking the screen, a non-null station makes refresh load tickets instead of tables
     * and stops signIn from loading the catalog.
     */
    val station: String? get() = waiter?.station   // nenul = ecran de statie

    var catalog by mutableStateOf(Catalog()); private set
    var tables by mutableStateOf<List<TableSum>>(emptyList()); internal set
    var selectedId by mutableStateOf<String?>(null); internal set
    var detail by mutableStateOf<TableDetail?>(null); internal set
    /**
     * Looked up on each read, so it becomes null as soon as the selected table drops out of
     * tables.
     */
    val selected: TableSum? get() = tables.firstOrNull { it.id == selectedId }

    var tickets by mutableStateOf<List<Ticket>>(emptyList()); private set
    var reasons by mutableStateOf(listOf("TOO BUSY", "OTHER")); private set
    // Id-uri deja anuntate: sunetul se aude o singura data. Se completeaza la refresh.
    private val heard = HashSet<String>()
    var outProducts by mutableStateOf<List<OutProduct>>(emptyList()); private set
    // Dupa cat timp un bilet e socotit intarziat (vine de la server).
    var alertAfterMs by mutableStateOf(180_000L); private set
    var calls by mutableStateOf<List<WaiterCall>>(emptyList()); private set
    // Mesaje despre produse puse la/scoase de la vanzare.
    var stockMsgs by mutableStateOf<List<StockMsg>>(emptyList()); internal set

    // Cereri de masa ale altor ospatari + asteptarile proprii.
    var incoming by mutableStateOf<List<TableReq>>(emptyList()); private set
    var waitingFor by mutableStateOf<List<TableReq>>(emptyList()); private set
    // Cererile tale care s-au pierdut.
    var lost by mutableStateOf<List<TableReq>>(emptyList()); private set
    /**
     * Set by select for a table that is not yours and cleared when an answer for that table
     * arrives in refresh.
     */
    var askFor by mutableStateOf<TableSum?>(null)       // Modalul de cerere (nu esti la acea masa)
    var paying by mutableStateOf<String?>(null)         // masa aflata in plata
    var closedTable by mutableStateOf<ClosedInfo?>(null) // confirmarea de dupa plata

    var adminOpen by mutableStateOf(false)
    // Ziua e inchisa de la timestamp-ul asta (server).
    var dayClosedAt by mutableStateOf(0L); private set
    /**
     * Example: server now 1000 and local now 900 give an offset of 100; without "now" the local
     * time is used and the offset is about 0.
     */
    var clockOffset by mutableStateOf(0L); private set   // timpul serverului minus cel local

    // Cosurile locale, pe masa. La o masa cu mai multi ospatari cosul e comun, pe server.
    internal val carts = mutableStateMapOf<String, List<CartLine>>()
    /**
     * Empty when nothing is selected or the table has no lines yet.
     */
    val cart: List<CartLine> get() = selectedId?.let { carts[it] } ?: emptyList()
    fun cartOf(id: String) = carts[id] ?: emptyList()

    var toast by mutableStateOf<Toast?>(null)
    var busy by mutableStateOf(false); internal set
    /**
     * The current event stream; retry compares against it to ignore callbacks from older streams.
     */
    private var stream: EventSource? = null
    /**
     * Pending delayed reconnect; retry cancels it so only one waits at a time.
     */
    private var reconnect: Job? = null
    /**
     * Becomes true only in onCleared and then stops every later connect and retry.
     */
    private var closed = false

    /**
     * Property initializers and init blocks run in declaration order, so this sits after stream,
     * reconnect and closed, which connect needs.
     */
    init { if (paired) connect() }

    /**
     * Null unless the loaded detail belongs to the selected table, so a stale detail of another
     * table never shows as the shared cart.
     */
    val shared: SharedCart?
        get() = detail?.takeIf { it.sum.id == selectedId }?.shared

    // Raspuns cu masa actualizata: inlocuieste rezumatul din lista si detaliul, daca e selectata.
    private fun useTable(res: JSONObject) {
        // Replaces the summary by id, so the list order stays the same; the detail is replaced
        // only for the selected table.
        val d = Parse.detail(res.getJSONObject("table"))
        tables = tables.map { if (it.id == d.sum.id) d.sum else it }
        if (selectedId == d.sum.id) detail = d
    }

    // Cantitatea unei linii din cosul comun.
    fun sharedQty(l: SharedLine, qty: Int) = selectedId?.let { id ->
        run(false) { useTable(Api.call(prefs, "POST", "/pos/tables/$id/cart/${l.id}", JSONObject().put("qty", qty), session)) }
    }

    // Nota unei linii din cosul comun.
    fun sharedNote(lineId: String, note: String) = selectedId?.let { id ->
        run(false) { useTable(Api.call(prefs, "POST", "/pos/tables/$id/cart/$lineId", JSONObject().put("note", note), session)) }
    }

    // DONE in cosul comun (sau anularea lui).
    fun ready(on: Boolean) = selectedId?.let { id ->
        run { useTable(Api.call(prefs, "POST", "/pos/tables/$id/ready", JSONObject().put("ready", on), session)) }
    }

    /**
     * Any previous toast is replaced, so only the latest message shows.
     */
    internal fun say(title: String, text: String = "", bad: Boolean = false) { toast = Toast(title, text, bad) }

    // Network calls go through RunBlock (busy, 401 handling, error toast).
    private fun run(showBusy: Boolean = true, block: suspend () -> Unit) {
        viewModelScope.launch { RunBlock(showBusy, this@Vm, block).run() }
    }

    // API generic pentru tab-ul Admin, cu sesiunea curenta.
    suspend fun admin(method: String, path: String, body: JSONObject? = null) =
        Api.call(prefs, method, path, body, session)

    // Ca admin, dar un 401 inchide sesiunea (ecranul PIN) sau, daca dispozitivul
    // nu mai e imperecheat, il dezimperecheaza.
    suspend fun counts(method: String, path: String, body: JSONObject? = null): JSONObject =
        try {
            Api.call(prefs, method, path, body, session)
        } catch (e: ApiException) {
            // A 401 whose message contains "not paired" unpairs the device; any other 401 only
            // signs out. The exception is rethrown in both cases so the caller still sees it.
            if (e.code == 401) if (e.message.orEmpty().contains("not paired")) unpair() else lock()
            throw e
        }

    // Mesajul pentru comanda de stoc (text sau voce).
    var stockNote by mutableStateOf<String?>(null)

    /**
     * Server URL and token are stored before connect because connect reads both from prefs; if
     * pairAt throws, nothing is stored and paired stays false.
     */
    suspend fun pair(address: String, code: String, name: String) {
        val body = JSONObject().put("code", code.trim()).put("name", name.trim())
        // s = adresa la care a reusit imperecherea, r = raspunsul serverului.
        val (s, r) = pairAt(prefs, address, body)
        prefs.serverUrl = s
        prefs.token = r.getString("token")
        prefs.deviceName = name.trim()
        paired = true
        connect()
        Alerts.sync(getApplication())
    }

    /**
     * The stream is cancelled first, then prefs are cleared and the session closed; Alerts.sync
     * runs last, after paired is false.
     */
    fun unpair() {
        stream?.cancel()
        prefs.unpair()
        lock()
        paired = false
        Alerts.sync(getApplication())
    }

    // Returneaza null la succes, sau mesajul de eroare.
    suspend fun signIn(pin: String): String? {
        return try {
            val res = Api.call(prefs, "POST", "/pos/signin", JSONObject().put("pin", pin))
            session = res.getString("session")
            waiter = Parse.waiter(res.getJSONObject("waiter"))
            refresh()
            // Catalogul doar pe ecranul de comanda, nu pe statii.
            if (station == null) loadCatalog()
            null
        } catch (e: ApiException) {
            if (e.code == 401) unpair()
            e.message ?: "Wrong PIN"
        }
    }

    /**
     * The old session is kept in s so the sign-out call can still use it after the field is
     * cleared; a failed sign-out is ignored. Tables, catalog and carts are not cleared.
     */
    fun lock() {
        val s = session
        session = ""; waiter = null
        selectedId = null; detail = null; tickets = emptyList(); calls = emptyList(); stockMsgs = emptyList()
        incoming = emptyList(); waitingFor = emptyList(); lost = emptyList(); askFor = null
        paying = null; closedTable = null; adminOpen = false
        stockOpen = false; askOpen = false
        kitchenReqs = emptyList(); myReqs = emptyList()
        clearStock()
        if (s.isNotEmpty()) viewModelScope.launch {
            runCatching { Api.call(prefs, "POST", "/pos/signout", null, s) }
        }
    }

    /**
     * Sent without the session, so it works before sign-in.
     */
    internal fun loadCatalog() = run(false) {
        val r = Api.call(prefs, "GET", "/pos/catalog")
        catalog = Parse.catalog(r)
    }

    /**
     * Two modes: a station loads only its tickets and returns; the waiter screen loads calls,
     * table requests, the table list and the selected table's detail.
     */
    internal fun refresh() = run(false) {
        if (session.isEmpty()) return@run
        if (station != null) {
            // Statia: doar biletele live.
            val s = Api.call(prefs, "GET", "/pos/tickets", null, session)
            clockOffset = s.optLong("now", System.currentTimeMillis()) - System.currentTimeMillis()
            // Reasons are replaced only when the server sends the array, otherwise the previous
            // list stays.
            s.optJSONArray("reasons")?.let { arr -> reasons = (0 until arr.length()).map { arr.getString(it) } }
            alertAfterMs = s.optLong("alertAfterMs", alertAfterMs)
            outProducts = Parse.outProducts(s)
            tickets = Parse.tickets(s)
            // heard.add is true only for an id seen for the first time, so two new tickets
            // arriving together give a count of 2 but one sound, and a ticket that stays new never
            // rings again.
            tickets.filter { it.status == "new" }.count { heard.add(it.id) }.let { if (it > 0) Sound.play(getApplication()) }
            // La bucatarie: si cererile deschise.
            if (station == "kitchen") runCatching { loadKitchenReqs() }
            return@run
        }
        val r = Api.call(prefs, "GET", "/pos/tables", null, session)
        calls = Parse.calls(r)
        dayClosedAt = if (r.isNull("dayClosedAt")) 0L else r.optLong("dayClosedAt")
        val req = r.optJSONObject("requests")
        // Without a requests block, incoming, waitingFor and lost keep their previous values.
        if (req != null) {
            clockOffset = req.optLong("now", System.currentTimeMillis()) - System.currentTimeMillis()
            incoming = Parse.reqs(req.optJSONArray("incoming"))
            // Cerere noua = sunet.
            incoming.count { heard.add(it.id) }.let { if (it > 0) Sound.play(getApplication()) }

            val outgoing = Parse.reqs(req.optJSONArray("outgoing"))
            waitingFor = outgoing.filter { it.status == "pending" }
            // Cererile pierdute, fara cele deja inchise de tine.
            lost = Parse.reqs(req.optJSONArray("lost")).filter { !heard.contains("lost:" + it.id) }

            // Raspunsurile noi la cererile tale: se renunta la fereastra de cerere.
            outgoing
                .filter { it.status != "pending" && heard.add("answer:" + it.id) }
                .forEach { a ->
                    if (askFor?.id == a.tableId) askFor = null
                    when (a.status) {
                        "accepted" -> {
                            // The accepted table becomes selected with no detail; sel is read
                            // after this loop, so the code below loads its detail if it is listed.
                            selectedId = a.tableId; detail = null
                            if (a.kind == "join")
                                say("You joined table ${a.table}".caps(),
                                    "You and ${a.ownerName} can both add products and send orders.")
                            else
                                say("Table ${a.table} is yours".caps(),
                                    "Taken over from ${a.ownerName}. Everything ordered stays on the table.")
                        }
                        else -> say("${a.ownerName} refused".caps(), "Table ${a.table} stays with ${a.ownerName}.", true)
                    }
                }
        }
        // Chemare noua = sunet.
        calls.count { heard.add(it.id) }.let { if (it > 0) Sound.play(getApplication()) }

        val arr = r.getJSONArray("tables")
        tables = (0 until arr.length()).map { Parse.table(arr.getJSONObject(it)) }

        // The selection survives only if the table is still in the new list; otherwise it is
        // cleared along with its detail.
        val sel = selectedId
        if (sel != null) {
            if (tables.any { it.id == sel }) loadDetail(sel)
            else { selectedId = null; detail = null }
        }
    }

    /**
     * Checks selectedId again after the call, so a late reply for a table that is no longer
     * selected does not overwrite the current detail.
     */
    private suspend fun loadDetail(id: String) {
        val r = Api.call(prefs, "GET", "/pos/tables/$id", null, session)
        val d = Parse.detail(r.getJSONObject("table"))
        if (selectedId == id) detail = d
    }

    /**
     * A table that is not yours opens the request modal and leaves the current selection as it is.
     */
    fun select(t: TableSum) {
        if (!t.mine) { askFor = t; return }
        selectedId = t.id; detail = null
        run(false) { loadDetail(t.id) }
    }

    // Cere masa (take) sau sa se alature (join).
    fun ask(t: TableSum, kind: String) = run {
        try {
            val body = JSONObject().put("kind", kind)
            Api.call(prefs, "POST", "/pos/tables/${t.id}/requests", body, session)
        } finally { refresh() }   // sa apara in „In asteptare” indata
    }

    // Raspunde la o cerere primita: accepta = i se cedeaza masa.
    fun answer(r: TableReq, accept: Boolean) = run {
        // Removed locally before the call, so the card disappears even if the server is slow; the
        // refresh in finally restores the true list.
        incoming = incoming.filter { it.id != r.id }   // dispare imediat
        try {
            Api.call(prefs, "POST", "/pos/requests/${r.id}/answer", JSONObject().put("accept", accept), session)
        } finally { refresh() }
    }

    // Inchide anuntul unei cereri pierdute.
    fun dismissLost(r: TableReq) {
        // Stored in heard so refresh keeps filtering this request out of lost.
        heard += "lost:" + r.id
        lost = lost.filter { it.id != r.id }
    }

    /**
     * The work is done by OpenTableRequest, which gets this view model and the done callback.
     */
    fun openTable(number: Int, people: Int, allergies: List<String>, done: () -> Unit) = run {
        OpenTableRequest(number, people, allergies, this, done).run()
    }

    /**
     * Delegates to ticketRequest, which receives the reason, the out-of-stock ids, the ticket id
     * and the action.
     */
    fun ticket(id: String, what: String, reason: String? = null, outIds: List<String> = emptyList()) = run {
        ticketRequest(reason, outIds, id, what)
    }

    // Pune/scoate un produs de la vanzare.
    fun setOut(productId: String, out: Boolean) = run {
        try {
            Api.call(prefs, "POST", "/pos/out", JSONObject().put("productId", productId).put("out", out), session)
        } finally { refresh() }
    }

    // Raspunde la o chemare: in cate minute ajunge ospatarul la masa.
    fun reply(call: WaiterCall, minutes: Int) = run {
        // Removed before the call, like answer; the refresh in finally reloads the real list.
        calls = calls.filter { it.id != call.id } // dispare de pe ecran chiar acum
        try {
            Api.call(prefs, "POST", "/pos/calls/${call.id}/reply", JSONObject().put("minutes", minutes), session)
        } finally { refresh() }
    }
    /**
     * Local only: the server is not told.
     */
    fun dismissStock(id: Long) { stockMsgs = stockMsgs.filter { it.id != id } }

    // Biletele trecute ale statiei.
    suspend fun pastTickets(): List<Ticket> =
        Parse.tickets(Api.call(prefs, "GET", "/pos/tickets/past", null, session))

    /**
     * Same as refresh; gives the screens a separate name to call on a timer.
     */
    fun poll() { refresh() }

    suspend fun bill(tableId: String): Bill =
        Parse.bill(Api.call(prefs, "GET", "/pos/tables/$tableId/bill", null, session))

    // Aprobare cu PIN: id-ul aprobarii si cine a aprobat.
    suspend fun approve(pin: String): Pair<String, String> {
        val r = Api.call(prefs, "POST", "/pos/approve", JSONObject().put("pin", pin), session)
        return r.getString("approval") to r.optString("by")
    }

    // Plata. Returneaza raspunsul brut.
    suspend fun pay(tableId: String, body: JSONObject): JSONObject {
        val r = Api.call(prefs, "POST", "/pos/tables/$tableId/pay", body, session)
        val p = r.getJSONObject("payment")
        if (r.optBoolean("closed")) {
            paying = null; if (selectedId == tableId) { selectedId = null; detail = null }
            tables = tables.filter { it.id != tableId }
            closedTable = ClosedInfo(r.optInt("tableNumber"), p.optDouble("total"),
                p.optString("method"), p.optDouble("tip"), p.optLong("at"))
        }
        refresh()
        return r
    }

    // Sugestii de nota pentru un produs; lista goala la eroare de API.
    suspend fun noteSuggestions(productId: String): List<String> =
        try {
            Api.call(prefs, "GET", "/pos/products/$productId/notes", null, session)
                .optJSONArray("notes")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                ?: emptyList()
        } catch (e: ApiException) {
            emptyList()
        }

    // Adauga un produs in cosul mesei selectate.
    fun add(product: Product, picked: Map<String, Int> = emptyMap(), qty: Int = 1): Boolean {
        val tbl = selected ?: return false
        if (!tbl.mine) {
            say("Table ${tbl.number} belongs to ${tbl.waiterName}".caps(), "Join the table or take it over to add products.", bad = true)
            return false
        }
        if (product.out) {
            say("Out of stock".caps(), "${product.name} cannot be added until it is back.", bad = true)
            return false
        }
        if (product.price == null) {
            say("No price yet".caps(), "${product.name} cannot be ordered until its price is known.", bad = true)
            return false
        }
        // Options picked zero times are dropped, so they neither change the key nor reach the
        // server.
        val chosen = picked.filterValues { it > 0 }
        // More than one waiter on the table switches to the shared server cart; one waiter uses
        // the local cart.
        val n = tbl.waiters.size
        if (n > 1) {
            // Mai multi ospatari: cosul e comun, pe server.
            val sc = shared
            // After tapping DONE a waiter cannot add until it is undone with ready(false).
            if (sc != null && sc.iAmReady) {
                say("You tapped DONE".caps(), "Undo DONE in the cart to add something.", bad = true)
                return false
            }
            // chosen is keyed "groupId|itemId"; each picked item becomes one options entry with
            // its count.
            val opts = product.groups.flatMap { g ->
                g.items.mapNotNull { v ->
                    chosen[g.id + "|" + v.id]?.let { JSONObject().put("groupId", g.id).put("id", v.id).put("qty", it) }
                }
            }
            run(false) {
                useTable(Api.call(prefs, "POST", "/pos/tables/${tbl.id}/cart",
                    JSONObject().put("productId", product.id).put("qty", qty).put("options", JSONArray(opts)), session))
            }
            return true
        }
        // Sorting makes the key independent of pick order: product "p1" with picks {"g|b"=1,
        // "g|a"=2} gives "p1#g|a=2,g|b=1".
        val key = product.id + "#" + chosen.toSortedMap().entries.joinToString(",") { "${it.key}=${it.value}" }
        val old = cartOf(tbl.id)
        // Only a line with the same key and no note is merged; a line with a note stays separate.
        // Merged quantity is capped at 99, so 98 + 3 gives 99.
        val idx = old.indexOfFirst { it.key == key && it.note.isEmpty() }
        carts[tbl.id] =
            if (idx >= 0) old.mapIndexed { i, c -> if (i == idx) c.copy(qty = (c.qty + qty).coerceAtMost(99)) else c }
            else old + CartLine(key, product, qty, chosen)
        return true
    }

    /**
     * A quantity of 0 or less removes the line, larger ones are capped at 99; an index outside the
     * list changes nothing.
     */
    fun setQty(index: Int, qty: Int) {
        val id = selectedId ?: return
        carts[id] = cartOf(id).mapIndexedNotNull { i, c ->
            if (i != index) c
            else if (qty <= 0) null else c.copy(qty = qty.coerceAtMost(99))
        }
    }

    fun setNote(index: Int, note: String) {
        val id = selectedId ?: return
        // Notes are cut to 200 characters.
        carts[id] = cartOf(id).mapIndexed { i, c -> if (i == index) c.copy(note = note.take(200)) else c }
    }

    // Trimite cosul mesei selectate (comun sau local).
    fun send() {
        val tbl = selected ?: return
        val comun = shared
        if (comun != null) { if (comun.canSend && !busy) run {
            useTable(Api.call(prefs, "POST", "/pos/tables/${tbl.id}/rounds", JSONObject().put("shared", true), session))
            // The toast counts the product quantities and the waiters of the shared cart captured
            // before the send.
            say("Order sent".caps(), "Table ${tbl.number} \u00b7 ${comun.lines.sumOf { it.qty }} products from ${comun.waiters.size} waiters")
        }; return }
        val lines = cartOf(tbl.id)
        if (lines.isEmpty() || busy) return

        run { SendRoundRequest(lines, this, tbl).run() }
    }

    /**
     * State of the stock command panel: what was heard, the pending confirmation, the result and
     * whether a call is running.
     */
    var stockOpen by mutableStateOf(false); private set
    var heardText by mutableStateOf(""); private set
    var stockAsk by mutableStateOf<StockAsk?>(null); private set
    var stockDone by mutableStateOf<StockDone?>(null); private set
    var stockBusy by mutableStateOf(false); private set
    // Produsele bucatariei, pentru comenzile de stoc.
    var kitchenProducts by mutableStateOf<List<StockProduct>>(emptyList()); private set
    var askOpen by mutableStateOf(false); private set
    var askMenu by mutableStateOf<List<AskGroup>>(emptyList()); private set
    var myReqs by mutableStateOf<List<KitchenReq>>(emptyList()); private set
    var kitchenReqs by mutableStateOf<List<KitchenReq>>(emptyList()); private set
    // Cereri facute de mine pe care n-a confirmat nimeni — ca sa-i fac toast cand se termina.
    private val asked = HashSet<String>()
    // Operatiile de stoc facute de pe acest dispozitiv: "produs|out" -> momentul.
    internal val ownStock = HashMap<String, Long>()

    /**
     * Clears only the results of the last command; stockOpen and the product list stay.
     */
    fun clearStock() { heardText = ""; stockNote = null; stockAsk = null; stockDone = null }

    /**
     * Old results are cleared before the panel opens, and the product list is reloaded each time.
     */
    fun openStock() {
        clearStock()
        stockOpen = true
        loadKitchenProducts()
    }

    fun closeStock() { stockOpen = false }

    /**
     * Called without the session, like the catalog.
     */
    internal fun loadKitchenProducts() = run(false) {
        val arr = Api.call(prefs, "GET", "/products/kitchen").optJSONArray("products")
        kitchenProducts = arr?.let { a -> (0 until a.length()).map { StockProduct.from(a.getJSONObject(it)) } } ?: emptyList()
    }

    // Un singur apel de stoc odata; erorile de API ajung in stockNote.
    private fun stockCall(block: suspend () -> Unit) {
        // Drops a call while another is running. Only ApiException is turned into a message or an
        // unpair; stockBusy is reset in finally whatever happens.
        if (stockBusy) return
        viewModelScope.launch {
            stockBusy = true
            try {
                block()
            } catch (e: ApiException) {
                if (e.code == 401 && e.message.orEmpty().contains("not paired")) unpair()
                else stockNote = e.message
            } finally {
                stockBusy = false
            }
        }
    }

    /**
     * Blank input is ignored; otherwise earlier results are cleared and the trimmed text is shown
     * as heard before CommandRequest runs.
     */
    fun command(text: String, alternatives: List<String> = emptyList(), confidence: Float? = null, spoken: Boolean) {
        val t = text.trim(); if (t.isEmpty()) return
        clearStock(); heardText = t
        stockCall { CommandRequest(t, spoken, alternatives, confidence, this).run() }
    }

    fun choose(p: StockProduct) {
        clearStock()
        // The action is the opposite of the product's current state: a product that is out gets
        // "available".
        stockAsk = StockAsk("${p.name} (chosen from the list)", if (p.out) "available" else "unavailable", listOf(p), true)
    }

    /**
     * Does nothing without a pending question; the action and transcript come from that question.
     */
    fun confirmStock(p: StockProduct) {
        val ask = stockAsk ?: return
        stockCall {
            val body = JSONObject().put("productId", p.id).put("action", ask.action).put("transcript", ask.transcript)
            stockAnswer(Api.call(prefs, "POST", "/commands/confirm", body))
        }
    }

    /**
     * Clears the pending question first, then sets exactly one of note, question or result
     * according to kind; an unknown kind gets the help text.
     */
    internal fun stockAnswer(r: JSONObject) {
        stockAsk = null
        when (r.optString("kind")) {
            "incomplete" -> stockNote = "Incomplete command: say the product too. Nothing changed."
            "confirm" -> {
                val arr = r.optJSONArray("candidates")
                val transcript = r.optString("transcript")
                val action = r.optString("action")
                val candidates = arr?.let { a -> (0 until a.length()).map { StockProduct.from(a.getJSONObject(it)) } } ?: emptyList()
                stockAsk = StockAsk(transcript, action, candidates, r.optBoolean("productCertain"))
            }
            "no_match" -> stockNote = "I could not find the product \u201c" + r.optString("heardProduct") + "\u201d. Nothing changed."
            "operation" -> {
                val op = r.getJSONObject("operation")
                // A repeated operation keeps its data but carries a note saying nothing was done
                // twice.
                stockDone = StockDone.from(op, if (r.optBoolean("repeated")) "Already done. Nothing was repeated." else "")
                val d = stockDone!!
                ownStock["${d.product}|${d.out}"] = System.currentTimeMillis()
                // Stock messages about the same product and direction are removed, since this
                // device just made that change.
                stockMsgs = stockMsgs.filter { !(it.name == d.product && it.out == d.out) }
                loadKitchenProducts()
            }
            else -> stockNote = "I did not understand. Say \u201cno more \u2026\u201d or \u201cwe have \u2026\u201d (or \u201enu mai avem \u2026\u201d / \u201eavem \u2026\u201d)."
        }
    }

    /**
     * The panel opens before the menu loads; groups with no products are dropped, then your own
     * requests are loaded.
     */
    fun openAsk() {
        askOpen = true
        run(false) {
            val arr = Api.call(prefs, "GET", "/requests/menu").optJSONArray("groups")
            askMenu = arr?.let { a ->
                (0 until a.length()).map { AskGroup.from(a.getJSONObject(it)) }.filter { it.products.isNotEmpty() }
            } ?: emptyList()
            loadMyReqs()
        }
    }

    fun closeAsk() { askOpen = false }

    private fun reqs(res: JSONObject): List<KitchenReq> =
        res.optJSONArray("requests")?.let { a -> (0 until a.length()).map { KitchenReq.from(a.getJSONObject(it)) } }
            ?: emptyList()

    /**
     * A request not done yet (doneAt 0) is remembered in asked. A done one toasts only if it was
     * still in asked, and remove takes it out, so each completion toasts once.
     */
    private suspend fun loadMyReqs() {
        val list = reqs(Api.call(prefs, "GET", "/requests/mine"))
        for (r in list) {
            if (r.doneAt == 0L) {
                asked.add(r.id)
                continue
            }
            if (asked.remove(r.id)) {
                say("The kitchen got it".caps(),
                    "${r.product} \u00d7 ${r.quantity}" + (if (r.doneBy.isNotEmpty()) " \u00b7 ${r.doneBy}" else ""))
            }
        }
        myReqs = list
    }

    /**
     * Sorted by id. The "req:" prefix keeps these ids apart from ticket ids in heard, and one
     * sound plays for any number of new requests.
     */
    private suspend fun loadKitchenReqs() {
        val list = reqs(Api.call(prefs, "GET", "/requests/open")).sortedBy { it.id }
        if (list.count { heard.add("req:" + it.id) } > 0) Sound.play(getApplication())
        kitchenReqs = list
    }

    // Cere bucatariei un produs.
    fun askKitchen(productId: String, name: String, quantity: Int) = run {
        val body = JSONObject().put("productId", productId).put("quantity", quantity)
        val r = Api.call(prefs, "POST", "/requests", body)
        val req = KitchenReq.from(r.getJSONObject("request"))
        // Remembering the id lets loadMyReqs toast when the kitchen finishes it.
        asked += req.id
        say("Asked the kitchen".caps(), "$name \u00d7 $quantity")
        loadMyReqs()
    }

    // Marcheaza facuta o cerere (ecranul bucatariei).
    fun gotIt(r: KitchenReq) = run(false) {
        kitchenReqs = kitchenReqs.filter { it.id != r.id }
        var failure: Throwable? = null
        try {
            Api.call(prefs, "POST", "/requests/${r.id}/done")
        } catch (t: Throwable) {
            failure = t
        }
        // Lista se reincarca oricum, si dupa o eroare.
        runCatching { loadKitchenReqs() }
        failure?.let { throw it }
    }

    // Evenimente pentru cereri catre bucatarie si operatii de stoc.
    internal suspend fun extraEvent(type: String, json: JSONObject) {
        if (type == "operation") {
            stockDone?.let { if (it.opId == json.optString("id")) { stockDone = StockDone.from(json, it.note); loadKitchenProducts() } }
            return
        }
        // Bucataria reincarca cererile deschise, ceilalti pe ale lor.
        runCatching {
            if (station == "kitchen") loadKitchenReqs()
            else if (asked.isNotEmpty() || askOpen) loadMyReqs()
        }
    }

    /**
     * The old stream is cancelled before anything else, so at most one stream is open. No new one
     * is opened after onCleared or without pairing; the token goes in a Bearer header.
     */
    private fun connect() {
        stream?.cancel()
        if (closed || !prefs.paired) return
        val request = Request.Builder()
            .url("${prefs.serverUrl}/events")
            .header("Authorization", "Bearer ${prefs.token}")
            .build()
        stream = EventSources.createFactory(Api.stream).newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                viewModelScope.launch { ConnectOpen(this@Vm).run() }
            }
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Data that is not valid JSON becomes an empty object, so the event still runs.
                val json = runCatching { JSONObject(data) }.getOrElse { JSONObject() }
                // These three types go to ConnectExtraEvent; a null type goes to ConnectEvent as
                // an empty string.
                if (type != null && (type == "request" || type == "request-done" || type == "operation")) {
                    viewModelScope.launch { ConnectExtraEvent(this@Vm, type, json).run() }
                    return
                }
                // Every other event (pos, catalog, stock...) goes to ConnectEvent.
                viewModelScope.launch { ConnectEvent(this@Vm, type.orEmpty(), json).run() }
            }
            // Closing and failure are handled the same way: both schedule a reconnect from the
            // main scope.
            override fun onClosed(eventSource: EventSource) { viewModelScope.launch { retry(eventSource) } }
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) { viewModelScope.launch { retry(eventSource) } }
        })
    }

    private fun retry(from: EventSource) {
        // Doar stream-ul curent se reconecteaza; unul vechi ar deschide un al doilea stream.
        if (closed || from !== stream) return
        // Any earlier pending reconnect is cancelled, so repeated failures still give one attempt
        // 4000 ms later.
        reconnect?.cancel()
        reconnect = viewModelScope.launch {
            delay(4000)
            connect()
        }
    }

    /**
     * Closed is set before cancelling, so the onClosed or onFailure that the cancel may trigger
     * opens no new stream.
     */
    override fun onCleared() {
        closed = true
        stream?.cancel()
    }
}
