/*
 * Sorts kitchen requests ascending by their at field, using compareValues.
 */
package ro.gallario.app

private class KitchenReqAtComparator : Comparator<KitchenReq> {
  override fun compare(o1: KitchenReq, o2: KitchenReq): Int = compareValues(o1.at, o2.at)
}
