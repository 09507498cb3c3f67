package ro.gallario.app

/** A menu product. */
data class Product(
    val id: String,
    val name: String,
    /** Menu category. */
    val category: String,
    val image: String?,
    val dept: String,
    val price: Double?,
    val groups: List<Group>,
    val out: Boolean = false,
    /** Declared allergens. */
    val allergens: List<String> = emptyList(),
    /** Whether the allergen list is known. */
    val allergensKnown: Boolean = true,
    val crossSells: List<String> = emptyList(),
    val kcal: Int? = null,
    val sugars: Double? = null,
    val sugarFree: Boolean = false,
) {
    /** "480 kcal · 2 g sugar" — the one-line nutrition summary (sugar-free wins). Null when
     *  no kcal value is known. */
    val nutritionLine: String? get() {
        val k = kcal ?: return null
        // sugarFree overrides sugars, and a missing sugar value shows as "0 g sugar".
        val sug = if (sugarFree) "sugar free" else "${grams(sugars ?: 0.0)} g sugar"
        return "$k kcal · $sug"
    }

    /**
     * A product without a price can never be ordered, even when out is false.
     */
    val orderable get() = price != null && !out
}
