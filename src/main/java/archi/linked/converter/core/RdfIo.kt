/*
 * Writes one converted model to every requested artifact, each through its own profile.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.rio.Rio

object RdfIo {
    /**
     * For each of [specs]: keeps what its profile keeps of [model], creates missing parent
     * folders, writes the file in its format with the model's namespaces, and calls [done] with
     * the number of statements written.
     */
    fun writeAll(model: Model, specs: List<OutputSpec>, done: (OutputSpec, Int) -> Unit) {
        for (spec in specs) {
            val kept = LinkedHashModel(model.namespaces, model.filter(spec.profile.keeps(model)))
            spec.file.absoluteFile.parentFile?.mkdirs()
            spec.file.outputStream().buffered().use { Rio.write(kept, it, spec.format) }
            done(spec, kept.size)
        }
    }
}
