package ro.gallario.app

/** picked: group id + "|" + option id -> qty. */
data class CartLine(
    val key: String,
    val product: Product,
    val qty: Int,
    val picked: Map<String, Int>,
    val note: String = "",
) {
    /**
     * Follows group order, then option order; options with absent or zero quantity are skipped.
     */
    val chosen: List<Triple<Group, Opt, Int>> get() =
        product.groups.flatMap { g ->
            g.items.mapNotNull { o ->
                picked["${g.id}|${o.id}"]?.takeIf { it > 0 }?.let { Triple(g, o, it) }
            }
        }

    /** Unit price = base + each chosen option × its quantity. */
    val unit: Double get() = (product.price ?: 0.0) +
        chosen.sumOf { (_, o, n) -> o.price * n }
    /**
     * Base 10.0 plus one option at 2.5 × 2 gives a unit of 15.0; qty 3 gives 45.0. A null product
     * price counts as 0.
     */
    val total: Double get() = unit * qty
}
