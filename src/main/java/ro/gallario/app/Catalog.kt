/*
 * Immutable catalog snapshot; every field defaults to empty or false, so Catalog() stands for an
 * unloaded catalog.
 */
package ro.gallario.app

data class Catalog(
    val categories: List<Category> = emptyList(),
    val products: List<Product> = emptyList(),
    val allergies: List<String> = emptyList(),
    val loaded: Boolean = false,
    val allergensKnown: Boolean = false
)
