/*
 * Holds one architecture decision read from a workspace, with its links and an optional element it
 * concerns.
 */
package archi.linked.converter.structurizr

data class Decision(
    val id: String,
    val title: String?,
    val date: String?,
    val status: String?,
    val content: String?,
    val format: String?,
    val links: List<DecisionLink> = emptyList(),
    val aboutElementId: String? = null,
)
