/*
 * Turns JSON payloads from the server into the app's model objects, with one function per payload
 * kind: the catalog, kitchen tickets, products that are out, waiter calls, the signed-in waiter,
 * tables and their detail, table requests and the bill. Each function reads fields straight from
 * org.json objects and nests the same pattern for inner arrays through the list and strings
 * helpers. Fields read with getString or getInt are required and throw JSONException when absent.
 * Fields read with opt* fall back to their defaults, such as 0, false, 0.0 or an empty string. The
 * functions share no state, so they can be called in any order.
 */
package ro.gallario.app

import org.json.JSONArray
import org.json.JSONObject

object Parse {
    /**
     * Builds the whole catalog in one pass. Each product is parsed with its option groups and the
     * items inside them, and reads the venue-wide allergensKnown flag from the root object as its
     * fallback.
     */
    fun catalog(j: JSONObject): Catalog {
        // A category without a count reads as 0, because optInt defaults to 0.
        val cats = j.optJSONArray("categories").list { Category(it.getString("name"), it.optInt("count")) }
        // A product's price stays null when it is missing or JSON null, so "no price" differs from
        // 0. Option items instead default to 0.0.
        val prods = j.optJSONArray("products").list { p ->
            Product(
                id = p.getString("id"),
                name = p.getString("name"),
                category = p.optString("category"),
                // Only non-empty https image links are kept.
                image = (if (p.isNull("image")) null else p.optString("image"))
                    ?.takeIf { it.isNotEmpty() && it.startsWith("https://") },
                // Defaults to the kitchen when missing.
                dept = p.optString("dept", "kitchen"),
                price = if (p.isNull("price")) null else p.optDouble("price"),
                groups = p.optJSONArray("options").list { g ->
                    Group(
                        id = g.getString("id"),
                        name = g.getString("name"),
                        min = g.optInt("min"),
                        max = g.optInt("max"),
                        items = g.optJSONArray("items").list {
                            // An option item without a price adds 0.0.
                            Opt(it.getString("id"), it.getString("name"), it.optDouble("price", 0.0))
                        },
                    )
                },
                out = p.optBoolean("out"),
                allergens = p.optJSONArray("allergens").strings(),
                // Falls back to the venue-wide flag.
                allergensKnown = p.optBoolean("allergensKnown", j.optBoolean("allergensKnown")),
                crossSells = p.optJSONArray("crossSells").strings(),
                // Only when both energy and sugars are present in the nutrition panel.
                kcal = (p.optJSONObject("nutrition"))
                    ?.takeIf { !it.isNull("energyKcal") && !it.isNull("sugars") }
                    ?.let { Math.round(it.optDouble("energyKcal")).toInt() },
                // Null when the panel or its sugars are absent.
                sugars = (p.optJSONObject("nutrition"))
                    ?.takeIf { !it.isNull("sugars") }
                    ?.optDouble("sugars"),
                // False without a nutrition panel.
                sugarFree = p.optJSONObject("nutrition")?.optBoolean("sugarFree") == true,
            )
        }
        // Venue allergies are read as plain strings.
        val allergies = j.optJSONArray("allergies").strings()
        // Allergens count as known when the venue declares them or any single product does.
        val known = j.optBoolean("allergensKnown") ||
            j.optJSONArray("products").list { it.optBoolean("allergensKnown") }.any { it }
        return Catalog(cats, prods, allergies, true, known)
    }

    /**
     * Timestamps that are absent read as 0 through optLong. A call's minutes is null when the key
     * is missing or JSON null, because isNull is true in both cases.
     */
    fun tickets(j: JSONObject): List<Ticket> = j.optJSONArray("tickets").list { t ->
        Ticket(
            id = t.getString("id"),
            dept = t.optString("dept"),
            status = t.optString("status"),
            createdAt = t.optLong("createdAt"),
            acceptedAt = t.optLong("acceptedAt"),
            doneAt = t.optLong("doneAt"),
            printedAt = t.optLong("printedAt"),
            call = t.optJSONObject("call")?.let {
                // A ticket has a call only when the payload holds a call object.
                TicketCall(
                    at = it.optLong("at"),
                    minutes = if (it.isNull("minutes")) null else it.optInt("minutes"),
                    repliedAt = it.optLong("repliedAt"),
                    repliedBy = it.optString("repliedBy"),
                )
            },
            table = t.optInt("tableNumber"),
            people = t.optInt("people"),
            allergies = t.optJSONArray("allergies").strings(),
            waiter = t.optString("waiterName"),
            round = t.optInt("round"),
            lines = t.optJSONArray("lines").list { l ->
                TicketLine(
                    productId = l.optString("productId"),
                    name = l.getString("name"),
                    qty = l.optInt("qty", 1),
                    extra = l.optJSONArray("options").list {
                        // The inner optInt("qty") without a default only runs after the qty > 1
                        // check, so the key is known to exist there. For example, options
                        // [{name:"Cheese",qty:2},{name:"Bacon"}] give "2× Cheese · Bacon".
                        val name = it.optString("name")
                        // A quantity above one prints as "2× name"; a single one prints plainly.
                        if (it.optInt("qty", 1) > 1) "${it.optInt("qty")}× $name" else name
                    }.joinToString(" · "),
                    note = l.optString("note"),
                    allergens = l.optJSONArray("allergens").strings(),
                    allergensUnknown = l.optBoolean("allergensUnknown"),
                )
            },
            refusedAt = t.optLong("refusedAt"),
            reason = t.optString("reason"),
        )
    }

    /**
     * Each entry must carry both id and name, or getString throws for the whole list.
     */
    fun outProducts(j: JSONObject): List<OutProduct> =
        j.optJSONArray("out").list { OutProduct(it.getString("id"), it.getString("name")) }

    /**
     * Calls carry the table number and its allergies. The department is an empty string when
     * absent.
     */
    fun calls(j: JSONObject): List<WaiterCall> = j.optJSONArray("calls").list { c ->
        WaiterCall(
            id = c.getString("id"),
            dept = c.optString("dept"),
            table = c.optInt("tableNumber"),
            allergies = c.optJSONArray("allergies").strings(),
        )
    }

    /**
     * The role defaults to "waiter" when the payload leaves it out.
     */
    fun waiter(j: JSONObject): Waiter =
        Waiter(j.getString("id"), j.getString("name"), role = j.optString("role", "waiter"))

    /**
     * The table number is required through getInt, while the other fields fall back to false, 0,
     * 0.0 or empty. This same reader also supplies the summary inside detail.
     */
    fun table(t: JSONObject): TableSum = TableSum(
        id = t.getString("id"),
        number = t.getInt("number"),
        people = t.optInt("people"),
        allergies = t.optJSONArray("allergies").strings(),
        waiterName = t.optString("waiterName"),
        mine = t.optBoolean("mine"),
        products = t.optInt("products"),
        total = t.optDouble("total", 0.0),
        owner = t.optBoolean("owner"),
        waiters = t.optJSONArray("waiters").strings(),
    )

    /**
     * Takes the array itself, which may be null, instead of a parent object. The values are passed
     * by position, so their order must match the TableReq constructor.
     */
    fun reqs(a: JSONArray?): List<TableReq> = a.list { r ->
        TableReq(
            r.getString("id"),
            r.optString("kind"),
            r.optString("status"),
            r.optString("tableId"),
            r.optInt("tableNumber"),
            r.optString("fromName"),
            r.optString("ownerName"),
            r.optLong("expiresAt"),
        )
    }

    /**
     * Reuses table for the summary, so the summary fields of a detail parse exactly as in a plain
     * table list.
     */
    fun detail(t: JSONObject): TableDetail {
        val summary = table(t)
        // Each round's depts array becomes a map keyed by dept. If two entries share a dept, toMap
        // keeps the last one.
        val rounds = t.optJSONArray("rounds").list { r ->
            Round(
                seq = r.optInt("seq"),
                sentAt = r.optLong("sentAt"),
                waiterName = r.optString("waiterName"),
                lines = r.optJSONArray("lines").list { l ->
                    SentLine(
                        name = l.getString("name"),
                        dept = l.optString("dept"),
                        qty = l.optInt("qty"),
                        options = l.optJSONArray("options").list {
                            // A sent option without a qty counts as 1. The sent line's own qty
                            // uses optInt with no default and so reads 0 when absent.
                            SentOpt(
                                it.getString("name"),
                                it.optInt("qty", 1),
                            )
                        },
                        note = l.optString("note"),
                        total = l.optDouble("total", 0.0),
                    )
                },
                depts = r.optJSONArray("depts").list { it.optString("dept") to DeptState(it.optString("status"), it.optString("reason")) }
                    .toMap(),
            )
        }
        // cashInBlocked becomes an empty string when it is missing or null, so no null ever
        // reaches TableDetail. Paid and left default to 0.0.
        return TableDetail(
            summary,
            rounds,
            t.optBoolean("canCashIn"),
            if (t.isNull("cashInBlocked")) "" else t.optString("cashInBlocked"),
            t.optDouble("paid", 0.0),
            t.optDouble("left", 0.0),
            // Null when the payload carries no shared cart.
            t.optJSONObject("shared")?.let { s ->
                SharedCart(
                    waiters = s.optJSONArray("waiters").list {
                        // The me and ready flags are false when absent.
                        SharedWaiter(
                            it.optString("name"),
                            it.optBoolean("me"),
                            it.optBoolean("ready"),
                        )
                    },
                    lines = s.optJSONArray("lines").list { l ->
                        SharedLine(
                            id = l.getString("id"),
                            byName = l.optString("byName"),
                            mine = l.optBoolean("mine"),
                            productId = l.optString("productId"),
                            name = l.optString("name"),
                            qty = l.optInt("qty", 1),
                            extra = l.optJSONArray("options").list {
                                // Option labels follow the same rule as ticket lines: a quantity
                                // above one gets a "n×" prefix, and the labels are joined with " ·
                                // ".
                                val name = it.optString("name")
                                if (it.optInt("qty", 1) > 1) "${it.optInt("qty")}× $name" else name
                            }.joinToString(" · "),
                            note = l.optString("note"),
                            total = l.optDouble("total", 0.0),
                        )
                    },
                    iAmReady = s.optBoolean("iAmReady"),
                    waitingFor = s.optJSONArray("waitingFor").strings(),
                    canSend = s.optBoolean("canSend"),
                )
            },
        )
    }

    /**
     * Each bill unit needs a key and a name, or getString throws. paidUnits defaults to 0 and paid
     * defaults to 0.0.
     */
    fun bill(j: JSONObject): Bill = Bill(
        units = j.optJSONArray("units").list { u ->
            BillUnit(
                u.getString("key"),
                u.getString("name"),
                u.optString("extra"),
                u.optDouble("price", 0.0),
            )
        },
        paid = j.optDouble("paid", 0.0),
        paidUnits = j.optInt("paidUnits"),
    )
}
