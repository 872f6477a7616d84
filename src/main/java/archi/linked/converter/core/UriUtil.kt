/*
 * Small helpers for the IRI strings the options carry.
 */
package archi.linked.converter.core

object UriUtil {
    /**
     * [s] as a namespace: left as it is when it already ends in `/` or `#`, else with one `/`
     * added, so a local name can be appended directly.
     */
    fun ensureNamespaceTerminator(s: String): String =
        if (s.endsWith("/") || s.endsWith("#")) s else "$s/"
}
