package ro.gallario.app

/**
 * Click handler for a category chip: reports the category's name.
 */
internal class CategoryClick(
    private val onCategory: (String) -> Unit,
    private val category: Category
) : () -> Unit {
    override fun invoke() {
        // Only the name is reported; categories sharing a name look identical here.
        onCategory(category.name)
    }
}
