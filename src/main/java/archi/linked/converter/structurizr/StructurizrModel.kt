/*
 * Gathers one Structurizr model's id, source file, C4 elements, relationships and views; its
 * documentation sections and decisions default to empty lists when not supplied.
 */
package archi.linked.converter.structurizr

data class StructurizrModel(
    val modelId: String,
    val sourceFile: String,
    val name: String?,
    val description: String?,
    val elements: List<C4Element>,
    val relationships: List<C4Relationship>,
    val views: List<C4View>,
    /** Documentation sections of the model. */
    val sections: List<DocSection> = emptyList(),
    /** Architecture decisions of the model. */
    val decisions: List<Decision> = emptyList(),
)
