package com.mineza.entrypoint.authz.authzen.params;

import com.mineza.entrypoint.authz.engine.EvalRequest;

import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds the eval request sent to the PDP over the event bus. It mirrors the search wire: version 2, the subject,
 * action and resource objects, and a context whose gateway-owned keys are written by the gateway alone.
 */
public final class EvalWireBuilder {

    private static final int WIRE_VERSION_V2 = 2;

    /** Context keys the batch handler writes on each item; a client's own copies never reach the PDP. */
    public static final Set<String> CLIENT_SUPPLIED_BATCH_KEYS = Set.of("batchId", "batchIndex", "batchSize");

    /** Context keys only the gateway may write: the caller and the identity of the API. */
    public static final Set<String> GATEWAY_OWNED_CONTEXT_KEYS = Set.of("caller", "environmentId", "organizationId", "apiId");

    private EvalWireBuilder() {}

    /** Writes the configured identity into the context; an unset part is left out. */
    public static void stampIdentity(JsonObject context, String environmentId, String organizationId, String apiId) {
        putIfSet(context, "environmentId", environmentId);
        putIfSet(context, "organizationId", organizationId);
        putIfSet(context, "apiId", apiId);
    }

    public static JsonObject toRequestJson(EvalParams params, String environmentId, String organizationId, String apiId) {
        return toRequestJson(EngineRequests.toEvalRequest(params), environmentId, organizationId, apiId);
    }

    public static JsonObject toRequestJson(EvalRequest request, String environmentId, String organizationId, String apiId) {
        JsonObject context = copyOf(request.context());
        // Client values for gateway-owned keys are dropped before the gateway writes its own.
        GATEWAY_OWNED_CONTEXT_KEYS.forEach(context::remove);
        context.put("caller", "gateway");
        stampIdentity(context, environmentId, organizationId, apiId);
        return new JsonObject()
            .put("version", WIRE_VERSION_V2)
            .put("subject", new JsonObject()
                .put("type", request.subjectType())
                .put("id", request.subjectId())
                .put("properties", copyOf(request.subjectProperties())))
            .put("action", new JsonObject()
                .put("name", request.action())
                .put("properties", copyOf(request.actionProperties())))
            .put("resource", new JsonObject()
                .put("type", request.resourceType())
                .put("id", request.resourceId())
                .put("properties", copyOf(request.resourceProperties())))
            .put("context", context);
    }

    private static JsonObject copyOf(Map<String, Object> map) {
        // A copy, so the wire never shares (or alters) the caller's map.
        return new JsonObject(new LinkedHashMap<>(map));
    }

    private static void putIfSet(JsonObject context, String key, String value) {
        if (value != null) {
            context.put(key, value);
        }
    }
}
