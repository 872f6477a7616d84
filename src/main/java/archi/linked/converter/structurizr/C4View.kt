/*
 * Holds one view, citing its elements and relationships by id; properties default to empty.
 */
package archi.linked.converter.structurizr

data class C4View(
    val id: String,
    val title: String?,
    val type: C4ViewType,
    val elementIds: List<String>,
    val relationshipIds: List<String>,
    val properties: Map<String, String> = emptyMap(),
)
