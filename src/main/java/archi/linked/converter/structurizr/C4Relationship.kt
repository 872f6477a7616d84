/*
 * Immutable value for a link from the element named by sourceId to the one named by targetId; type
 * defaults to USING when omitted.
 */
package archi.linked.converter.structurizr

data class C4Relationship(
    val id: String,
    val sourceId: String,
    val targetId: String,
    val description: String?,
    val technology: String?,
    val tags: List<String> = emptyList(),
    val type: C4RelationshipType = C4RelationshipType.USING,
    val properties: Map<String, String> = emptyMap(),
    val url: String? = null,
    val perspectives: List<Perspective> = emptyList()
)
