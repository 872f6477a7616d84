/*
 * Reads a Structurizr JSON workspace with Gson and builds a StructurizrModel holding elements,
 * relationships, views and workspace-level documentation. parse walks the model in a fixed order:
 * people, software systems with their nested containers and components, custom elements, then the
 * deployment tree. The helper extensions append into lists owned by parse, and parents are passed
 * down as ids. The deployment walk also fills an instance-to-container map, which is applied to
 * every non-deployment relationship only after all parsing is done. Documentation images and
 * software-system instances are counted, then reported through the log and the report callback
 * rather than emitted.
 */
package archi.linked.converter.structurizr

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.slf4j.LoggerFactory
import java.io.File

/**
 * Parses Structurizr JSON workspace files into [StructurizrModel] using Gson.
 *
 * @param report a user-facing message for conversion results that
 *   are not fatal but must reach the person running the tool. Defaults to a
 *   no-op so callers that only care about the model need nothing.
 */
class StructurizrParser(private val report: (String) -> Unit = {}) {

    private val log = LoggerFactory.getLogger(StructurizrParser::class.java)
    private val gson = Gson()

    fun parse(file: File, modelId: String): StructurizrModel {
        // The whole file is read into memory and parsed in one step, so malformed JSON fails here,
        // before any element is built.
        val root = gson.fromJson(file.readText(), JsonObject::class.java)
        // A missing model or views object becomes an empty object, so every later array lookup
        // returns null and its loop is skipped. A present but non-object value still fails Gson's
        // cast.
        val model = root.getAsJsonObject("model") ?: JsonObject()
        val viewsObj = root.getAsJsonObject("views") ?: JsonObject()

        val elements = mutableListOf<C4Element>()
        val relationships = mutableListOf<C4Relationship>()

        // --- People ---
        model.getAsJsonArray("people")?.forEach { jel ->
            val el = jel.asJsonObject
            // People sit at the top of the hierarchy, so they have no parent; their relationships
            // go into the shared list in source order.
            elements += el.parseElement(C4ElementType.PERSON, parentId = null)
            el.parseRelationships(relationships)
        }

        // --- Software systems (+ nested containers & components) ---
        model.getAsJsonArray("softwareSystems")?.forEach { jel ->
            val sys = jel.asJsonObject
            // A system without an id is skipped together with all of its containers and
            // components, because they need its id as their parentId.
            val sysId = sys.get("id")?.asString ?: return@forEach
            elements += sys.parseElement(C4ElementType.SOFTWARE_SYSTEM, parentId = null)
            sys.parseRelationships(relationships)

            sys.getAsJsonArray("containers")?.forEach { jc ->
                val c = jc.asJsonObject
                // Containers are held to the same rule: without an id, the container and its
                // components are dropped.
                val cId = c.get("id")?.asString ?: return@forEach
                elements += c.parseElement(C4ElementType.CONTAINER, parentId = sysId)
                c.parseRelationships(relationships)

                c.getAsJsonArray("components")?.forEach { jcomp ->
                    val comp = jcomp.asJsonObject
                    // Components are not checked for an id. A missing one becomes the placeholder
                    // chosen in parseElement.
                    elements += comp.parseElement(C4ElementType.COMPONENT, parentId = cId)
                    comp.parseRelationships(relationships)
                }
            }
        }

        // --- Custom elements ---
        model.getAsJsonArray("customElements")?.forEach { jel ->
            val el = jel.asJsonObject
            elements += el.parseElement(C4ElementType.CUSTOM, parentId = null)
            el.parseRelationships(relationships)
        }

        // --- Deployment: recursive walk over the whole tree ---
        // Collects the container instance → container mapping used below to
        // resolve relationship endpoints.
        val instanceToContainer = mutableMapOf<String, String>()
        // Top-level deployment nodes have no parent. parseDeploymentNode recurses into children
        // and fills elements, relationships and instanceToContainer in place.
        model.getAsJsonArray("deploymentNodes")?.forEach { jel ->
            parseDeploymentNode(jel.asJsonObject, parentId = null, elements, relationships, instanceToContainer)
        }

        // --- Views ---
        val views = mutableListOf<C4View>()
        // View types are parsed in this order, and the fallback key uses the running list size
        // across all types. For example, after two landscape views, a keyless container view is
        // named view-2.
        viewsObj.parseViews("systemLandscapeViews", C4ViewType.SYSTEM_LANDSCAPE, views)
        viewsObj.parseViews("systemContextViews", C4ViewType.SYSTEM_CONTEXT, views)
        viewsObj.parseViews("containerViews", C4ViewType.CONTAINER, views)
        viewsObj.parseViews("componentViews", C4ViewType.COMPONENT, views)
        viewsObj.parseViews("deploymentViews", C4ViewType.DEPLOYMENT, views)
        viewsObj.parseViews("dynamicViews", C4ViewType.DYNAMIC, views)
        viewsObj.parseViews("filteredViews", C4ViewType.FILTERED, views)
        viewsObj.parseViews("customViews", C4ViewType.CUSTOM, views)

        // Rewrite deployment-instance endpoints to their backing container IDs
        // so downstream targets see real element IDs.
        val resolvedRelationships = resolveInstanceEndpoints(relationships, instanceToContainer)

        // Workspace-level documentation sits at the top of the JSON, outside
        // `model` and `views`; its decisions are about no particular element.
        val workspaceSections = root.parseSections()
        // Workspace decisions carry a null aboutElementId, which marks them as not tied to any
        // element.
        val workspaceDecisions = root.parseDecisions(aboutElementId = null)

        // Images are counted model-wide and never emitted; see reportSkippedImages.
        reportSkippedImages(root.countImages() + imageCountAcrossElements(model))
        // The logged relationship count is taken after endpoint resolution, which keeps the list
        // size unchanged. The section and decision totals add workspace-level entries to the
        // per-element ones.
        log.info("Parsed: {} elements, {} relationships, {} views, {} doc section(s), {} decision(s)",
            elements.size, resolvedRelationships.size, views.size,
            workspaceSections.size + elements.sumOf { it.sections.size },
            workspaceDecisions.size + elements.sumOf { it.decisions.size })

        // name and description stay null when the workspace omits them.
        return StructurizrModel(
            modelId = modelId,
            sourceFile = file.name,
            name = root.get("name")?.asString,
            description = root.get("description")?.asString,
            elements = elements,
            relationships = resolvedRelationships,
            views = views,
            sections = workspaceSections,
            decisions = workspaceDecisions,
        )
    }

    /** Total images across the model's elements, for the skip notice. */
    private fun imageCountAcrossElements(model: JsonObject): Int {
        // The local walk function adds to this counter through its closure, so one total covers
        // the whole recursive descent.
        var total = 0
        fun walk(obj: JsonObject) {
            // The model object's own documentation images are counted here. Root-level images are
            // counted separately in parse.
            total += obj.countImages()
            for (key in listOf("people", "softwareSystems", "containers", "components",
                    "customElements", "deploymentNodes", "children", "infrastructureNodes")) {
                // Every element array that can hold nested elements is visited, so images on
                // containers, components, children and infrastructure nodes are all included. Each
                // entry must be a JSON object.
                obj.getAsJsonArrayOrNull(key)?.forEach { walk(it.asJsonObject) }
            }
        }
        walk(model)
        return total
    }

    // Returns null when the key is absent or holds a non-array value, where getAsJsonArray would
    // fail on the cast instead.
    private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? =
        if (has(key) && get(key).isJsonArray) getAsJsonArray(key) else null

    /**
     * Reports, once per conversion, any embedded-documentation images that will
     * not be emitted. Surfaced through [report] so it reaches the user's screen,
     * not just the log file.
     */
    private fun reportSkippedImages(count: Int) {
        // With no images, nothing is logged or reported, so the callback fires at most once per
        // parse call.
        if (count == 0) return
        val message = "$count embedded documentation image(s) were not emitted. " +
            "Structurizr stores an image's bytes base64-encoded in the workspace, " +
            "so publishing one would put the whole file in a single literal — " +
            "not queryable, not dereferenceable, and megabytes per screenshot. " +
            "The prose sections around them are emitted in full."
        log.info(message)
        report(message)
    }

    // --- Deployment helpers ---

    private fun parseDeploymentNode(
        node: JsonObject,
        parentId: String?,
        elements: MutableList<C4Element>,
        relationships: MutableList<C4Relationship>,
        instanceToContainer: MutableMap<String, String>
    ) {
        // A node without an id is skipped together with its infrastructure nodes, instances and
        // whole child subtree.
        val nodeId = node.get("id")?.asString ?: return
        elements += node.parseElement(C4ElementType.DEPLOYMENT_NODE, parentId = parentId)
        node.parseRelationships(relationships)

        node.getAsJsonArray("infrastructureNodes")?.forEach { jel ->
            val infra = jel.asJsonObject
            // Infrastructure nodes are parented to the deployment node that lists them.
            elements += infra.parseElement(C4ElementType.INFRASTRUCTURE_NODE, parentId = nodeId)
            infra.parseRelationships(relationships)
        }

        // Each container instance becomes a Deployment relationship from its
        // container to this node. The instance is also mapped to its container
        // so relationships that reference it resolve downstream.
        node.getAsJsonArray("containerInstances")?.forEach { jci ->
            val inst = jci.asJsonObject
            // An instance lacking either id or containerId produces no mapping and no deployment
            // relationship, and its own relationships are not read either.
            val instId = inst.get("id")?.asString ?: return@forEach
            val containerId = inst.get("containerId")?.asString ?: return@forEach
            // If an instance id repeats, the later entry overwrites the earlier one.
            instanceToContainer[instId] = containerId
            val instUrl = inst.get("url")?.asString?.takeIf { it.isNotBlank() }
            // The relationship reuses the instance id and points from the container to the node.
            // For example, instance i1 with containerId c1 on node n1 yields deployment
            // relationship i1 from c1 to n1, plus the mapping i1 to c1.
            relationships += C4Relationship(
                id = instId,
                sourceId = containerId,
                targetId = nodeId,
                description = null,
                technology = null,
                tags = inst.parseTags(),
                type = C4RelationshipType.DEPLOYMENT,
                properties = inst.parseProperties(),
                url = instUrl,
                perspectives = inst.parsePerspectives(),
            )
            // Instances may also declare their own `relationships` arrays.
            inst.parseRelationships(relationships)
        }

        // Software-system instances have no valid form in the vocabulary (a
        // Deployment relationship requires a c4:Container source), so they are
        // reported and dropped.
        node.reportUnexpressibleInstances(nodeId)

        // Child nodes get this node's id as parent. Recursion depth follows the JSON nesting.
        node.getAsJsonArray("children")?.forEach { child ->
            parseDeploymentNode(child.asJsonObject, nodeId, elements, relationships, instanceToContainer)
        }
    }

    /** Surfaces software-system instances on [nodeId] that have no translation. */
    private fun JsonObject.reportUnexpressibleInstances(nodeId: String) {
        // Only the number of software-system instances is used; their contents are never read.
        val instances = getAsJsonArray("softwareSystemInstances")?.size() ?: 0
        if (instances == 0) return
        val message = "deployment node $nodeId: $instances softwareSystemInstance(s) " +
            "were not emitted. The published structurizr:Deployment relationship " +
            "constrains its source to c4:Container and structsh:DeploymentShape " +
            "enforces it, so a software system instance has no valid form in the " +
            "current vocabulary. Container instances on the same node are unaffected."
        log.info(message)
        report(message)
    }

    /**
     * Relationships may reference container-instance IDs. Once the
     * instance → container mapping is known, rewrite the endpoints of every
     * non-deployment relationship so downstream exporters target real container IDs.
     */
    private fun resolveInstanceEndpoints(
        relationships: List<C4Relationship>,
        instanceToContainer: Map<String, String>
    ): List<C4Relationship> {
        // With no instances, the original list is returned as is.
        if (instanceToContainer.isEmpty()) return relationships
        return relationships.map { rel ->
            if (rel.type == C4RelationshipType.DEPLOYMENT) rel else {
                // Each endpoint is looked up once and kept when unmapped. For example, a
                // relationship from i1 to x becomes one from c1 to x when i1 maps to c1.
                val source = instanceToContainer[rel.sourceId] ?: rel.sourceId
                val target = instanceToContainer[rel.targetId] ?: rel.targetId
                // Relationships with no mapped endpoint keep their original object; only changed
                // ones are copied.
                if (source == rel.sourceId && target == rel.targetId) rel
                else rel.copy(sourceId = source, targetId = target)
            }
        }
    }

    // --- Common parsing helpers ---

    private fun JsonObject.parseElement(type: C4ElementType, parentId: String?): C4Element {
        // Any element without an id gets the literal unknown. The decisions below receive the raw
        // id instead, which is null in that case.
        val id = get("id")?.asString ?: "unknown"
        return C4Element(
            id = id,
            name = get("name")?.asString ?: "",
            description = get("description")?.asString,
            type = type,
            technology = get("technology")?.asString,
            tags = parseTags(),
            parentId = parentId,
            properties = parseProperties(),
            environment = get("environment")?.asString,
            instances = get("instances")?.asString,
            metadata = if (type == C4ElementType.CUSTOM) get("metadata")?.asString else null,
            url = get("url")?.asString?.takeIf { it.isNotBlank() },
            perspectives = parsePerspectives(),
            sections = parseSections(),
            decisions = parseDecisions(aboutElementId = get("id")?.asString),
        )
    }

    // Structurizr's destinationId becomes targetId. A missing source or destination becomes an
    // empty string, and a missing id becomes rel-unknown.
    private fun JsonObject.parseRelationships(out: MutableList<C4Relationship>) {
        getAsJsonArray("relationships")?.forEach { jrel ->
            val rel = jrel.asJsonObject
            out += C4Relationship(
                id = rel.get("id")?.asString ?: "rel-unknown",
                sourceId = rel.get("sourceId")?.asString ?: "",
                targetId = rel.get("destinationId")?.asString ?: "",
                description = rel.get("description")?.asString,
                technology = rel.get("technology")?.asString,
                tags = rel.parseTags(),
                properties = rel.parseProperties(),
                url = rel.get("url")?.asString?.takeIf { it.isNotBlank() },
                perspectives = rel.parsePerspectives(),
            )
        }
    }

    // Reads each view's key, its title (falling back to description), the ids of its listed
    // elements and relationships, and its properties. Entries in those lists that lack an id are
    // dropped.
    private fun JsonObject.parseViews(key: String, type: C4ViewType, out: MutableList<C4View>) {
        getAsJsonArray(key)?.forEach { jview ->
            val view = jview.asJsonObject
            out += C4View(
                id = view.get("key")?.asString ?: "view-${out.size}",
                title = view.get("title")?.asString ?: view.get("description")?.asString,
                type = type,
                elementIds = view.getAsJsonArray("elements")?.mapNotNull {
                    it.asJsonObject.get("id")?.asString
                } ?: emptyList(),
                relationshipIds = view.getAsJsonArray("relationships")?.mapNotNull {
                    it.asJsonObject.get("id")?.asString
                } ?: emptyList(),
                properties = view.parseProperties(),
            )
        }
    }

    /**
     * Reads Structurizr `perspectives` (name/description/value). Entries without
     * a non-blank name are skipped; blank descriptions and values become null.
     */
    private fun JsonObject.parsePerspectives(): List<Perspective> {
        // The name is trimmed before the emptiness check, while description and value are kept
        // untrimmed when non-blank.
        val arr = getAsJsonArray("perspectives") ?: return emptyList()
        return arr.mapNotNull { jp ->
            val perspective = jp.asJsonObject
            val name = perspective.get("name")?.asString?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            Perspective(
                name = name,
                description = perspective.get("description")?.asString?.takeIf { it.isNotBlank() },
                value = perspective.get("value")?.asString?.takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Reads the `documentation.sections` array. Sections with blank content are
     * skipped; [DocSection.order] comes from the section's own `order` field when
     * it holds an integer.
     */
    private fun JsonObject.parseSections(): List<DocSection> {
        val docs = getAsJsonObject("documentation") ?: return emptyList()
        val arr = docs.getAsJsonArray("sections") ?: return emptyList()
        return arr.mapNotNull { js ->
            val section = js.asJsonObject
            // A section whose content is blank is dropped entirely, whatever its other fields
            // hold.
            val content = section.get("content")?.asString?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            DocSection(
                content = content,
                format = section.get("format")?.asString?.takeIf { it.isNotBlank() },
                filename = section.get("filename")?.asString?.takeIf { it.isNotBlank() },
                order = section.get("order")?.asString?.trim()?.toIntOrNull(),
            )
        }
    }

    /**
     * Reads the `documentation.decisions` array. [aboutElementId] is the owning
     * element's id, or null at workspace level.
     */
    private fun JsonObject.parseDecisions(aboutElementId: String?): List<Decision> {
        val docs = getAsJsonObject("documentation") ?: return emptyList()
        val arr = docs.getAsJsonArray("decisions") ?: return emptyList()
        return arr.mapNotNull { jd ->
            val decision = jd.asJsonObject
            // A decision or link is kept only with a non-blank id, which is stored trimmed. All
            // other decision fields become null when blank.
            val decisionId = decision.get("id")?.asString?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            Decision(
                id = decisionId,
                title = decision.get("title")?.asString?.takeIf { it.isNotBlank() },
                date = decision.get("date")?.asString?.takeIf { it.isNotBlank() },
                status = decision.get("status")?.asString?.takeIf { it.isNotBlank() },
                content = decision.get("content")?.asString?.takeIf { it.isNotBlank() },
                format = decision.get("format")?.asString?.takeIf { it.isNotBlank() },
                links = decision.getAsJsonArray("links")?.mapNotNull { jl ->
                    val link = jl.asJsonObject
                    val id = link.get("id")?.asString?.trim()?.takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null
                    DecisionLink(
                        id = id,
                        description = link.get("description")?.asString?.takeIf { it.isNotBlank() },
                    )
                } ?: emptyList(),
                aboutElementId = aboutElementId,
            )
        }
    }

    /**
     * Counts `documentation.images` entries, which are never emitted; the
     * notice lives in [reportSkippedImages].
     */
    private fun JsonObject.countImages(): Int =
        getAsJsonObject("documentation")?.getAsJsonArray("images")?.size() ?: 0

    // Tags are one comma-separated string. For example, "a, b" becomes [a, b], and "a,,b" keeps an
    // empty middle entry.
    private fun JsonObject.parseTags(): List<String> =
        get("tags")?.asString?.split(",")?.map { it.trim() } ?: emptyList()

    // Only primitive property values are kept; nested objects and arrays are dropped. Numbers and
    // booleans become strings, so true is stored as "true".
    private fun JsonObject.parseProperties(): Map<String, String> {
        val props = getAsJsonObject("properties") ?: return emptyMap()
        return props.entrySet()
            .filter { (_, value) -> !value.isJsonNull && value.isJsonPrimitive }
            .associate { (key, value) -> key to value.asString }
    }
}
