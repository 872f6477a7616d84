/*
 * The --type-mapping override, read from YAML with three top-level keys: `elements:` maps an
 * element key (the lower-cased kind, a custom element's metadata token, or `custom`) to a class,
 * `relationships:` maps `using` or `deployment` to a class (a plain value) or to `class:` and an
 * optional `qualifiedPredicate:`, and `namespaces:` declares the prefixes the values and the
 * property keys may use. Every value is resolved to an absolute IRI when the file is loaded, so a
 * mistake in the file stops the conversion before any input is read.
 */
package archi.linked.converter.core

import java.io.File

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

/**
 * Resolved class and predicate IRIs per mapping key, plus the declared [namespaces].
 */
class TypeMapping private constructor(
    private val elements: Map<String, String>,
    private val relationshipClasses: Map<String, String>,
    private val qualifiedPredicates: Map<String, String>,
    /** Prefix → namespace IRI, as declared under `namespaces:`. */
    val namespaces: Map<String, String>,
) {
    /** The class IRI mapped for element [key], or null. */
    fun elementClassIriOrNull(key: String): String? = elements[key]

    /** The class IRI mapped for relationship [key] (`using`, `deployment`), or null. */
    fun relationshipClassIriOrNull(key: String): String? = relationshipClasses[key]

    /** The qualified predicate IRI mapped for relationship [key], or null. */
    fun qualifiedPredicateIri(key: String): String? = qualifiedPredicates[key]

    companion object {
        /** No mapping: every lookup gives null and no namespace is declared. */
        val EMPTY = TypeMapping(emptyMap(), emptyMap(), emptyMap(), emptyMap())

        private val SECTIONS = setOf("elements", "relationships", "namespaces")
        private val RELATIONSHIP_FIELDS = setOf("class", "qualifiedPredicate")

        /**
         * The mapping in [file], or [EMPTY] when no file is given. A named file that is missing,
         * is not YAML, or names an unknown section, field or prefix is an error.
         */
        fun loadOrEmpty(file: File?): TypeMapping {
            if (file == null) return EMPTY
            require(file.isFile) { "Type-mapping file not found: ${file.absolutePath}" }
            val root: Any? = try {
                file.reader().use { Yaml(SafeConstructor(LoaderOptions())).load<Any?>(it) }
            } catch (e: YAMLException) {
                throw IllegalArgumentException("Type-mapping file ${file.name} is not valid YAML: ${e.message?.lineSequence()?.first()}")
            }
            fun fail(msg: String): Nothing = throw IllegalArgumentException("Type-mapping file ${file.name}: $msg")
            fun map(value: Any?, where: String): Map<String, Any?> = when (value) {
                null -> emptyMap()
                is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
                else -> fail("'$where' must be a mapping")
            }
            val top = map(root, "the document")
            (top.keys - SECTIONS).firstOrNull()?.let { fail("unknown section '$it' (expected ${SECTIONS.joinToString(", ")})") }
            val namespaces = map(top["namespaces"], "namespaces").mapValues { (prefix, ns) ->
                (ns as? String)?.takeIf { isAbsolute(it) } ?: fail("namespace '$prefix' must be an absolute IRI")
            }
            fun resolve(value: Any?, where: String): String {
                val text = (value as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: fail("'$where' must be an IRI or a prefixed name")
                if (isAbsolute(text)) return text
                val prefix = text.substringBefore(':', "")
                val ns = namespaces[prefix] ?: fail("'$where' uses prefix '$prefix', which 'namespaces:' does not declare")
                return ns + text.substringAfter(':')
            }
            val elements = map(top["elements"], "elements").mapValues { (k, v) -> resolve(v, "elements.$k") }
            val classes = LinkedHashMap<String, String>()
            val predicates = LinkedHashMap<String, String>()
            for ((key, value) in map(top["relationships"], "relationships")) {
                if (value !is Map<*, *>) {
                    classes[key] = resolve(value, "relationships.$key")
                    continue
                }
                val fields = map(value, "relationships.$key")
                (fields.keys - RELATIONSHIP_FIELDS).firstOrNull()?.let { fail("unknown field 'relationships.$key.$it'") }
                fields["class"]?.let { classes[key] = resolve(it, "relationships.$key.class") }
                fields["qualifiedPredicate"]?.let { predicates[key] = resolve(it, "relationships.$key.qualifiedPredicate") }
            }
            return TypeMapping(elements, classes, predicates, namespaces)
        }

        // An IRI with an authority, or a URN; anything else with a colon is a prefixed name.
        private fun isAbsolute(text: String) = text.contains("://") || text.startsWith("urn:")
    }
}
