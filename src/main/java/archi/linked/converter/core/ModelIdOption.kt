/*
 * The checks on --model-id that run once, before any input is read.
 */
package archi.linked.converter.core

object ModelIdOption {
    /**
     * The explicit model id for this run, or null when [modelId] is not given. A blank id is
     * refused unless [allowBlank]; one id for several inputs is refused unless [allowSharedId],
     * since each input is its own model.
     */
    fun resolve(modelId: String?, inputCount: Int, allowBlank: Boolean, allowSharedId: Boolean): String? {
        if (modelId == null) return null
        require(allowBlank || modelId.isNotBlank()) { "--model-id must not be blank" }
        require(allowSharedId || inputCount <= 1) {
            "--model-id names one model, but $inputCount inputs were given; each input is its own model, so leave --model-id out and let each id come from its file name"
        }
        return modelId
    }
}
