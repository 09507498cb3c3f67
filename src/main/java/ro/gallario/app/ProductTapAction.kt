/*
 * Binds one product to the tap handler, giving a no-argument click callback.
 */
package ro.gallario.app

fun ProductTapAction(onProduct: (Product) -> Unit, p: Product): () -> Unit = { onProduct(p) }
