/*
 * STAND-IN for the policy decision point (PDP) service, which is another gateway service and not in this
 * repository. Test code only: never packed into the plug-in. It registers on the eval and search event-bus
 * addresses of one (environment, PDP id) and evaluates each request for real against the policies and entities of
 * a JSON document:
 *   {"loaded": true,
 *    "policies": [{"id", "name", "effect": "PERMIT"|"FORBID", "subjectType", "action", "resourceType", "reason"?}],
 *    "subjects": [{"type", "id"}], "resources": [{"type", "id"}], "actions": [{"name"}]}
 */
package com.mineza.entrypoint.authz.stubs;

import com.mineza.entrypoint.authz.eventbus.EventBusAddresses;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.eventbus.Message;
import io.vertx.rxjava3.core.eventbus.MessageConsumer;

import java.util.List;
import java.util.Objects;

public final class PdpStandIn {

    private final JsonObject document;
    private final List<MessageConsumer<JsonObject>> consumers;

    private PdpStandIn(Vertx vertx, String environmentId, String pdpId, JsonObject document) {
        this.document = document;
        this.consumers = List.of(
            vertx.eventBus().<JsonObject>consumer(EventBusAddresses.evalAddress(environmentId, pdpId), this::onEval),
            vertx.eventBus().<JsonObject>consumer(EventBusAddresses.searchAddress(environmentId, pdpId), this::onSearch)
        );
    }

    /** Starts a PDP for the (environment, PDP id) on the given Vert.x; "default" is the default PDP. */
    public static PdpStandIn start(Vertx vertx, String environmentId, String pdpId, JsonObject document) {
        PdpStandIn pdp = new PdpStandIn(vertx, environmentId, pdpId, document);
        pdp.consumers.forEach(consumer -> consumer.rxCompletionHandler().blockingAwait());
        return pdp;
    }

    public void stop() {
        consumers.forEach(consumer -> consumer.rxUnregister().blockingAwait());
    }

    private boolean loaded() {
        return document.getBoolean("loaded", true);
    }

    private void onEval(Message<JsonObject> message) {
        if (!loaded()) {
            message.reply(new JsonObject().put("ready", false));
            return;
        }
        JsonObject request = message.body();
        if (!readable(request)) {
            message.fail(400, "unreadable eval request");
            return;
        }
        message.reply(evaluate(request.getJsonObject("subject").getString("type"),
            request.getJsonObject("action").getString("name"), request.getJsonObject("resource").getString("type")));
    }

    /** Any matching FORBID wins, else any matching PERMIT, else NOT_APPLICABLE. */
    private JsonObject evaluate(String subjectType, String action, String resourceType) {
        JsonArray matched = new JsonArray();
        JsonArray reasons = new JsonArray();
        boolean permit = false;
        boolean forbid = false;
        for (Object item : document.getJsonArray("policies", new JsonArray())) {
            JsonObject policy = (JsonObject) item;
            if (Objects.equals(policy.getString("subjectType"), subjectType)
                && Objects.equals(policy.getString("action"), action)
                && Objects.equals(policy.getString("resourceType"), resourceType)) {
                String effect = policy.getString("effect");
                forbid |= "FORBID".equals(effect);
                permit |= "PERMIT".equals(effect);
                matched.add(new JsonObject().put("policyId", policy.getString("id"))
                    .put("policyName", policy.getString("name")).put("effect", effect));
                if (policy.getString("reason") != null) {
                    reasons.add(policy.getString("reason"));
                }
            }
        }
        String decision = forbid ? "FORBID" : permit ? "PERMIT" : "NOT_APPLICABLE";
        return new JsonObject().put("ready", true).put("decision", decision)
            .put("matchedPolicies", matched).put("reasonAnnotations", reasons);
    }

    /** Evaluates each known entity of the searched kind in place of the request's own, one page at a time. */
    private void onSearch(Message<JsonObject> message) {
        if (!loaded()) {
            message.fail(503, "not loaded");
            return;
        }
        JsonObject request = message.body();
        String searchType = request.getString("searchType");
        JsonObject page = request.getJsonObject("page", new JsonObject());
        String token = page.getString("next_token", "0");
        if (!readable(request) || searchType == null || !token.matches("\\d+")) {
            message.fail(400, "unreadable search request");
            return;
        }
        String subjectType = request.getJsonObject("subject").getString("type");
        String action = request.getJsonObject("action").getString("name");
        String resourceType = request.getJsonObject("resource").getString("type");
        JsonArray candidates = switch (searchType) {
            case "SUBJECT" -> document.getJsonArray("subjects", new JsonArray());
            case "RESOURCE" -> document.getJsonArray("resources", new JsonArray());
            default -> document.getJsonArray("actions", new JsonArray());
        };
        int start = Integer.parseInt(token);
        int size = page.getInteger("size", Integer.MAX_VALUE);
        JsonArray results = new JsonArray();
        int next = start;
        for (; next < candidates.size() && results.size() < size; next++) {
            JsonObject entity = candidates.getJsonObject(next);
            boolean permitted = switch (searchType) {
                case "SUBJECT" -> Objects.equals(subjectType, entity.getString("type"))
                    && permits(entity.getString("type"), action, resourceType);
                case "RESOURCE" -> Objects.equals(resourceType, entity.getString("type"))
                    && permits(subjectType, action, entity.getString("type"));
                default -> permits(subjectType, entity.getString("name"), resourceType);
            };
            if (permitted) {
                results.add(entity);
            }
        }
        JsonObject replyPage = new JsonObject();
        if (next < candidates.size()) {
            replyPage.put("next_token", String.valueOf(next));
        }
        message.reply(new JsonObject().put("results", results).put("page", replyPage));
    }

    private boolean permits(String subjectType, String action, String resourceType) {
        return "PERMIT".equals(evaluate(subjectType, action, resourceType).getString("decision"));
    }

    private static boolean readable(JsonObject request) {
        return request != null
            && request.getValue("subject") instanceof JsonObject
            && request.getValue("action") instanceof JsonObject
            && request.getValue("resource") instanceof JsonObject;
    }
}
