package com.mineza.entrypoint.authz.authzen.handlers;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration;
import com.mineza.entrypoint.authz.authzen.params.EvalParams;
import com.mineza.entrypoint.authz.authzen.params.EvalWireBuilder;
import com.mineza.entrypoint.authz.authzen.util.JsonPaths;
import com.jayway.jsonpath.DocumentContext;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cursor over one JSON object -- the body root for the single-evaluation shape, or one {@code evaluations[]} item
 * for a batch -- backed by a JsonPath {@link DocumentContext}. Batch items carry a defaults document so a field
 * missing from the item falls back to the top level. Container objects of the mapped paths are checked before
 * values are read.
 */
final class BodyFields {

    private static final String EVALUATIONS = "evaluations";

    private final JsonObject json;
    private final DocumentContext document;
    private final DocumentContext defaults;
    private final String prefix;

    private BodyFields(JsonObject json, DocumentContext document, DocumentContext defaults, String prefix) {
        this.json = json;
        this.document = document;
        this.defaults = defaults;
        this.prefix = prefix;
    }

    static BodyFields of(JsonObject json) {
        // There is no defaults document, and the prefix is empty, so error names carry no item
        // prefix.
        return new BodyFields(json, JsonPaths.parse(json), null, "");
    }

    /** A cursor over the top level of a batch body with the {@code evaluations} array removed. */
    static BodyFields topLevelOf(JsonObject root) {
        // The members are copied, so removing the array does not change the caller's root object.
        Map<String, Object> members = new LinkedHashMap<>(root.getMap());
        members.remove(EVALUATIONS);
        JsonObject topLevel = new JsonObject(members);
        return new BodyFields(topLevel, JsonPaths.parse(topLevel), null, "");
    }

    /** A cursor over an {@code evaluations[]} item: explicit item fields win, omitted fields fall back to top level. */
    BodyFields item(JsonObject item, String itemPrefix) {
        // This cursor's document becomes the item's defaults, so call this on a top-level cursor.
        return new BodyFields(item, JsonPaths.parse(item), document, itemPrefix);
    }

    private void requireContainerObjects(AuthzenEntrypointConnectorConfiguration.BodyMapping mapping)
        throws InvalidBodyException {
        for (String path : mapping.paths()) {
            List<String> segments = JsonPaths.segmentsOf(path);
            // A path with a single segment has no parent object to check.
            if (segments.size() < 2) {
                continue;
            }
            // Only the first segment is checked, and only on this object, not the defaults. An
            // absent key passes. For example, "subject": "x" fails with the prefix plus "subject
            // must be an object".
            Object value = json.getValue(segments.get(0));
            if (value == null || value instanceof JsonObject) {
                continue;
            }
            throw FieldRules.invalid(prefix + segments.get(0), "must be an object");
        }
    }

    /** Parse one evaluation's fields, assembling them into an {@link EvalParams}. */
    EvalParams evalParams(String requestId, AuthzenEntrypointConnectorConfiguration.BodyMapping mapping)
        throws InvalidBodyException {
        requireContainerObjects(mapping);
        // Required fields are checked in this order, which decides the first error reported.
        // readRequired falls back to the top level for batch items.
        String subjectType = FieldRules.requireType(readRequired(mapping.getSubjectTypePath()), display(mapping.getSubjectTypePath()));
        String subjectId = FieldRules.requireString(readRequired(mapping.getSubjectIdPath()), display(mapping.getSubjectIdPath()));
        String action = FieldRules.requireString(readRequired(mapping.getActionPath()), display(mapping.getActionPath()));
        String resourceType = FieldRules.requireType(readRequired(mapping.getResourceTypePath()), display(mapping.getResourceTypePath()));
        String resourceId = FieldRules.requireString(readRequired(mapping.getResourceIdPath()), display(mapping.getResourceIdPath()));
        Map<String, Object> subjectProperties = optionalObject(mapping.getSubjectPropertiesPath());
        Map<String, Object> actionProperties = optionalObject(mapping.getActionPropertiesPath());
        Map<String, Object> resourceProperties = optionalObject(mapping.getResourcePropertiesPath());
        // Copied so the removal below never alters the map returned by optionalObject.
        Map<String, Object> context = new HashMap<>(optionalObject(mapping.getContextPath()));
        // Batch-structure keys never become context.
        EvalWireBuilder.CLIENT_SUPPLIED_BATCH_KEYS.forEach(context::remove);
        return new EvalParams(
            requestId, subjectType, subjectId, subjectProperties, action, actionProperties,
            resourceType, resourceId, resourceProperties, context
        );
    }

    /**
     * Validates the fields present in this cursor: container objects, subject/resource types, the string fields and
     * the object-shaped property and context fields.
     */
    void requireTypesOfPresentFields(AuthzenEntrypointConnectorConfiguration.BodyMapping mapping)
        throws InvalidBodyException {
        requireContainerObjects(mapping);
        // Only present values are checked, so an item may omit fields that the top level supplies.
        for (String path : Arrays.asList(mapping.getSubjectTypePath(), mapping.getResourceTypePath())) {
            Object value = read(path);
            if (value != null) {
                FieldRules.requireType(value, display(path));
            }
        }
        for (String path : Arrays.asList(mapping.getSubjectIdPath(), mapping.getActionPath(), mapping.getResourceIdPath())) {
            Object value = read(path);
            if (value != null) {
                FieldRules.requireString(value, display(path));
            }
        }
        // The results are discarded. These calls only throw when a present value is not an object.
        optionalObject(mapping.getSubjectPropertiesPath());
        optionalObject(mapping.getActionPropertiesPath());
        optionalObject(mapping.getResourcePropertiesPath());
        optionalObject(mapping.getContextPath());
    }

    private Object read(String path) {
        if (defaults == null) {
            return JsonPaths.readPath(document, path);
        }
        List<String> segments = JsonPaths.segmentsOf(path);
        // A path with no segments cannot be routed by key, so the item's value is tried first,
        // then the defaults.
        if (segments.isEmpty()) {
            Object own = JsonPaths.readPath(document, path);
            return own != null ? own : JsonPaths.readPath(defaults, path);
        }
        // If the item has the first key at all, the whole path reads from the item. An item
        // "subject" holding only an id yields null for the subject type here, even when the top
        // level has one.
        return JsonPaths.readPath(json.containsKey(segments.get(0)) ? document : defaults, path);
    }

    private Object readRequired(String path) {
        Object value = read(path);
        // For required fields, a leaf missing inside the item's container still falls back to the
        // top level, unlike read.
        return value == null && defaults != null ? JsonPaths.readPath(defaults, path) : value;
    }

    private Map<String, Object> optionalObject(String path) throws InvalidBodyException {
        return FieldRules.optionalObject(read(path), display(path));
    }

    private String display(String path) {
        // The prefix makes batch errors name their item, with an empty prefix for single bodies.
        return prefix + JsonPaths.displayPathOf(path);
    }

}
