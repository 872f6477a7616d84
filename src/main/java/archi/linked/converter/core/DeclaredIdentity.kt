/*
 * Decides the model id of one input: the explicit one, or one derived from the file name.
 */
package archi.linked.converter.core

import java.io.File

object DeclaredIdentity {
    /**
     * [explicitId] when given; else an error naming [input] when [requireId]; else the file name
     * without its extension, each character that cannot stand in an IRI path segment replaced by
     * `-`. A name that leaves nothing to derive from is refused unless [allowEmptyDerivedId].
     */
    fun modelId(explicitId: String?, input: File, requireId: Boolean, allowEmptyDerivedId: Boolean): String {
        if (explicitId != null) return explicitId
        require(!requireId) { "--require-id is set but no --model-id was given for ${input.path}" }
        val derived = input.nameWithoutExtension.replace(Regex("[^A-Za-z0-9._~-]"), "-")
        require(allowEmptyDerivedId || derived.isNotEmpty()) { "Cannot derive a model id from the file name ${input.name}; pass --model-id" }
        return derived
    }
}
