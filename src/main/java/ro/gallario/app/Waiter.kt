package ro.gallario.app

/** One staff member, identified by id and shown by name. */
data class Waiter(val id: String, val name: String, val role: String) {
    /** Whether this staff member has the manager role. */
    val manager get() = role == "manager"

    /** The station this role works at ("kitchen" or "bar"), or null for any other role. */
    val station: String? get() = if (role == "kitchen" || role == "bar") role else null
}
