package ro.gallario.app

/** Options group. min = fewest you must pick, max = most.
 *  min=1,max=1 → single-choice; anything else → multi-choice. */
data class Group(val id: String, val name: String, val min: Int, val max: Int, val items: List<Opt>) {
    /**
     * An optional single pick (min=0, max=1) still counts as multi-choice.
     */
    val single get() = min == 1 && max == 1
}
