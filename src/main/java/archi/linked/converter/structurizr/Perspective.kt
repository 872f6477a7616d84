/*
 * Holds a named perspective whose description and value may each be null.
 */
package archi.linked.converter.structurizr

data class Perspective(val name: String, val description: String?, val value: String?)
