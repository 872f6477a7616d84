/*
 * Lists the two relationship kinds; C4Relationship uses USING unless DEPLOYMENT is passed.
 */
package archi.linked.converter.structurizr

enum class C4RelationshipType {
    USING,
    DEPLOYMENT
}
