/*
 * Immutable value for one C4 model element; only id, name, description, type and technology have
 * no default.
 */
package archi.linked.converter.structurizr

/**
 * As a data class, equality and copy cover every field, including the perspective, section and
 * decision lists.
 */
data class C4Element(
    val id: String,
    val name: String,
    val description: String?,
    val type: C4ElementType,
    val technology: String?,
    val tags: List<String> = emptyList(),
    val parentId: String? = null,
    val properties: Map<String, String> = emptyMap(),
    val environment: String? = null,
    val instances: String? = null,
    val metadata: String? = null,
    val url: String? = null,
    val perspectives: List<Perspective> = emptyList(),
    val sections: List<DocSection> = emptyList(),
    val decisions: List<Decision> = emptyList()
)
