package com.mineza.entrypoint.authz.authzen.mapper;

import com.mineza.entrypoint.authz.engine.EvalResult;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Locale;

/**
 * Maps PDP replies to AuthZEN response bodies. A decision is {@code {"decision": bool, "context": {"reason": ...,
 * "matched_policies": [...]}}}; an error is {@code {"error": {"status": ..., "message": ...}}} and carries no
 * decision, so a batch error entry is never read as a permit.
 */
public final class AuthZenResponseMapper {

    /** Status of a batch entry whose PDP could not decide. */
    private static final int FAILED_STATUS = 503;

    private AuthZenResponseMapper() {}

    public static JsonObject buildDecisionBody(boolean decision, String reason, List<MatchedPolicySummary> matched) {
        JsonArray policies = new JsonArray();
        for (MatchedPolicySummary policy : matched) {
            policies.add(new JsonObject()
                .put("id", policy.policyId())
                .put("name", policy.policyName())
                .put("effect", policy.effect()));
        }
        return new JsonObject()
            .put("decision", decision)
            .put("context", new JsonObject().put("reason", reason).put("matched_policies", policies));
    }

    public static JsonObject buildErrorBody(int status, String message) {
        return new JsonObject().put("error", new JsonObject().put("status", status).put("message", message));
    }

    /** A batch entry for an item that could not be read. */
    public static JsonObject buildInvalidEvaluation(String message) {
        return buildErrorBody(400, message);
    }

    /** A batch entry for an item the PDP could not decide. */
    public static JsonObject buildFailedEvaluation(String reason) {
        return buildErrorBody(FAILED_STATUS, reason);
    }

    /** The {@code matchedPolicies} of a PDP reply; a missing reply or array gives an empty list. */
    public static List<MatchedPolicySummary> parseMatched(JsonObject reply) {
        return itemsOf(reply, "matchedPolicies", JsonObject.class).stream()
            .map(policy -> new MatchedPolicySummary(
                policy.getString("policyId"), policy.getString("policyName"), policy.getString("effect")))
            .toList();
    }

    /** The string {@code reasonAnnotations} of a PDP reply; a missing reply or array gives an empty list. */
    public static List<String> parseReasonAnnotations(JsonObject reply) {
        return itemsOf(reply, "reasonAnnotations", String.class);
    }

    /** The entries of one array of the reply that have the given type; others are skipped. */
    private static <T> List<T> itemsOf(JsonObject reply, String key, Class<T> type) {
        JsonArray array = reply == null ? null : reply.getJsonArray(key);
        return array == null ? List.of() : array.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public static List<MatchedPolicySummary> toMatched(EvalResult result) {
        return result.matchedPolicies().stream()
            .map(policy -> new MatchedPolicySummary(policy.policyId(), policy.policyName(),
                policy.effect() == null ? null : policy.effect().name()))
            .toList();
    }

    public static List<String> toReasonAnnotations(EvalResult result) {
        return result.reasonAnnotations();
    }

    /** The PDP's reason annotations joined, or the decision in lower case when it gave none. */
    public static String reasonFor(String decision, List<String> reasonAnnotations) {
        return reasonAnnotations.isEmpty() ? decision.toLowerCase(Locale.ROOT) : String.join("; ", reasonAnnotations);
    }
}
