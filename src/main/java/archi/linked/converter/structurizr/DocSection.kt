package archi.linked.converter.structurizr

/**
 * One documentation section of a Structurizr workspace.
 */
data class DocSection(
    /** Text content of this section. */
    val content: String,
    /** Optional declared format of the content. */
    val format: String?,
    /** Optional filename the section came from. */
    val filename: String?,
    /** Optional position of the section. */
    val order: Int?
)
