/*
 * Closed set of view kinds that a C4View carries as its type.
 */
package archi.linked.converter.structurizr

enum class C4ViewType { SYSTEM_LANDSCAPE, SYSTEM_CONTEXT, CONTAINER, COMPONENT, DEPLOYMENT, DYNAMIC, FILTERED, CUSTOM }
