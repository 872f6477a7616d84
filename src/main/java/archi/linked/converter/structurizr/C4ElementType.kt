/*
 * Lists the seven element kinds a C4Element can hold in its type field.
 */
package archi.linked.converter.structurizr

enum class C4ElementType {
    PERSON,
    SOFTWARE_SYSTEM,
    CONTAINER,
    COMPONENT,
    DEPLOYMENT_NODE,
    INFRASTRUCTURE_NODE,
    CUSTOM
}
