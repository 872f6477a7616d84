/*
 * Holds one link from a decision, identified by id, with an optional description.
 */
package archi.linked.converter.structurizr

data class DecisionLink(
    val id: String,
    val description: String?,
)
