/*
 * Serves one kind of search request, fixed at construction, by relaying it over the Vert.x event
 * bus and turning the reply into an HTTP response. The body is decoded, split into subject,
 * action, resource, context and page, normalised and validated according to the search type; any
 * rejection ends the request with a 400 before anything is sent. A valid request is stamped into
 * keyword metrics, rebuilt as a version-2 JSON message with gateway-controlled context, and sent
 * to an address scoped by environment and target PDP with a 2000 ms timeout. A reply becomes a
 * page/results envelope, while a bus failure is mapped to a status and reason, logged, and written
 * as an error.
 */
package com.mineza.entrypoint.authz.authzen.handlers;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration;
import com.mineza.entrypoint.authz.authzen.params.EvalWireBuilder;
import com.mineza.entrypoint.authz.eventbus.EventBusAddresses;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.eventbus.Message;

import java.util.Locale;

import org.slf4j.Logger;

public class BusSearchHandler {

  private static final Logger log = NodeLoggerFactory.getLogger(BusSearchHandler.class);

  /**
   * Written into the "version" field of every outgoing search message.
   */
  private static final int WIRE_VERSION_V2 = 2;

  /**
   * Used as the status for every bus failure except a recipient-reported 400; see mapFailure.
   */
  static final int FAILURE_NO_SNAPSHOT = 503;

  static final int FAILURE_BAD_REQUEST = 400;

  /**
   * If no reply arrives within this window the bus request fails with ReplyFailure.TIMEOUT, which
   * mapFailure turns into 503 "search_timeout".
   */
  static final long SEARCH_SEND_TIMEOUT_MS = 2000L;

  /**
   * Each type relaxes one rule: SUBJECT does not require subject.id, RESOURCE does not require
   * resource.id, and ACTION ignores any action sent and forwards an empty action object.
   */
  public enum SearchType {
    SUBJECT,
    RESOURCE,
    ACTION,
  }

  private final AuthzenEntrypointConnectorConfiguration configuration;
  private final Vertx vertx;
  private final SearchType searchType;

  /**
   * Resolved once in the constructor, so every request from this handler goes to the same address.
   */
  private final String searchAddress;

  public BusSearchHandler(
    AuthzenEntrypointConnectorConfiguration configuration,
    Vertx vertx,
    String environmentId,
    String targetPdpId,
    SearchType searchType
  ) {
    this.configuration = configuration == null ? new AuthzenEntrypointConnectorConfiguration() : configuration;
    this.vertx = vertx;
    if (searchType == null) {
      throw new IllegalArgumentException("searchType is required");
    }
    this.searchType = searchType;
    // A null or blank target PDP id falls back to the default scope rather than producing an empty
    // scope segment.
    String scope = targetPdpId != null && !targetPdpId.isBlank() ? targetPdpId : EventBusAddresses.DEFAULT_SCOPE;
    this.searchAddress = EventBusAddresses.searchAddress(environmentId, scope);
  }

  public Completable handle(HttpExecutionContext ctx) {
    // Recorded before the body is read, so even 400 responses carry the search type.
    ctx.metrics().putAdditionalKeywordMetric("keyword_authz_search-type", searchType.name().toLowerCase(Locale.ROOT));
    return ctx
      .request()
      .bodyOrEmpty()
      .flatMapCompletable(buffer -> {
        final SearchRequest parsedRequest;
        // A parse or validation failure ends the request here with 400 and the exception message;
        // no bus message is sent and no request metrics are stamped.
        try {
          parsedRequest = parseBody(buffer);
        } catch (InvalidBodyException e) {
          return AuthzenResponses.error(ctx, FAILURE_BAD_REQUEST, e.getMessage());
        }
        stampRequestMetrics(ctx, parsedRequest);
        final JsonObject wire = buildSearchWire(parsedRequest);
        // Failures are folded into an Outcome by onErrorReturn placed before the final
        // flatMapCompletable, so only bus failures are mapped and logged, while errors raised
        // while writing the response still propagate.
        return sendToPdp(wire)
          .map((Message<JsonObject> reply) -> new Outcome(reply, null))
          .onErrorReturn(t -> {
            FailureMapping mapping = mapFailure(t);
            ctx
              .withLogger(log)
              .warn(
                "Authz PDP scoped search failed (type={} address={} status={} reason={}): {}",
                searchType,
                searchAddress,
                mapping.status(),
                mapping.reason(),
                t.getMessage()
              );
            return new Outcome(null, mapping);
          })
          .flatMapCompletable(outcome ->
            outcome.failure() != null
              ? AuthzenResponses.error(ctx, outcome.failure().status(), outcome.failure().reason())
              : writeResults(ctx, outcome.reply().body())
          );
      });
  }

  /**
   * rxRequest either emits the reply message or fails with a ReplyException for timeout, no
   * registered handler, or a recipient that answered with a failure.
   */
  private Single<Message<JsonObject>> sendToPdp(JsonObject wire) {
    DeliveryOptions opts = new DeliveryOptions().setSendTimeout(SEARCH_SEND_TIMEOUT_MS);
    return vertx.eventBus().rxRequest(searchAddress, wire, opts);
  }

  private void stampRequestMetrics(HttpExecutionContext ctx, SearchRequest req) {
    Metrics metrics = ctx.metrics();
    stampIfPresent(metrics, "keyword_authz_subject-type", req.subject().getString("type"));
    stampIfPresent(metrics, "keyword_authz_subject-id", req.subject().getString("id"));

    // For ACTION searches parseBody has replaced the action with an empty object, so there is no
    // name to record.
    if (searchType != SearchType.ACTION) {
      stampIfPresent(metrics, "keyword_authz_action", req.action().getString("name"));
    }

    stampIfPresent(metrics, "keyword_authz_resource-type", req.resource().getString("type"));
    stampIfPresent(metrics, "keyword_authz_resource-id", req.resource().getString("id"));
  }

  /**
   * Null or blank values are skipped so no empty keyword is recorded.
   */
  private static void stampIfPresent(Metrics metrics, String key, String value) {
    if (value != null && !value.isBlank()) {
      metrics.putAdditionalKeywordMetric(key, value);
    }
  }

  private Completable writeResults(HttpExecutionContext ctx, JsonObject reply) {
    // A null reply body, or one without "results" or "page", yields an empty results array and a
    // page holding only an empty next_token.
    final JsonObject body = reply == null ? new JsonObject() : reply;
    final JsonArray results = body.getJsonArray("results", new JsonArray());
    // Copied so that setting next_token below leaves the reply body untouched.
    final JsonObject page = body.getJsonObject("page", new JsonObject()).copy();

    // An absent, null or non-string token, for example the number 5, becomes ""; a string such as
    // "abc" is kept, so the client always receives a string token.
    if (!(page.getValue("next_token") instanceof String)) {
      page.put("next_token", "");
    }

    ctx.metrics().putAdditionalMetric("int_authz_result-count", results.size());

    JsonObject envelope = new JsonObject().put("page", page).put("results", results);
    return AuthzenResponses.ok(ctx, envelope);
  }

  private JsonObject buildSearchWire(SearchRequest req) {
    // Copied so that removing keys does not alter the parsed request's context.
    JsonObject context = req.context() == null ? new JsonObject() : req.context().copy();

    // Client-sent values under the gateway-owned keys are removed before the gateway adds its own
    // caller entry and identity fields from configuration.
    EvalWireBuilder.GATEWAY_OWNED_CONTEXT_KEYS.forEach(context::remove);
    context.put("caller", "gateway");
    EvalWireBuilder.stampIdentity(
      context,
      configuration.getEnvironmentId(),
      configuration.getOrganizationId(),
      configuration.getApiId()
    );

    JsonObject wire = new JsonObject()
      .put("version", WIRE_VERSION_V2)
      .put("searchType", searchType.name())
      .put("subject", req.subject())
      .put("resource", req.resource())
      .put("context", context)
      .put("page", req.page());

    // ACTION searches always send an empty action object, matching what parseBody stored.
    if (searchType == SearchType.ACTION) {
      wire.put("action", new JsonObject());
    } else {
      wire.put("action", req.action());
    }

    return wire;
  }

  /**
   * Missing sections default to empty objects, so validate reports "missing required field" rather
   * than failing on null. The page is converted before validate runs, so a bad page token is
   * reported ahead of a missing subject.type.
   */
  SearchRequest parseBody(Buffer buffer) throws InvalidBodyException {
    JsonObject root = RequestBodies.decode(buffer, configuration.getMaxBodyBytes());

    JsonObject subject = objectOrEmpty(root, "subject");

    JsonObject action = searchType == SearchType.ACTION ? new JsonObject() : objectOrEmpty(root, "action");

    JsonObject resource = objectOrEmpty(root, "resource");

    JsonObject context = objectOrEmpty(root, "context");
    JsonObject page = toWirePage(objectOrEmpty(root, "page"));

    validate(subject, action, resource);

    return new SearchRequest(subject, action, resource, context, page);
  }

  /**
   * Accepts "limit" or "size" and "token" or "next_token", with the first name winning whenever
   * its key is present. For example {"limit":10,"size":5} gives size 10, while
   * {"limit":null,"size":5} gives no size at all because the present but null limit hides size.
   */
  private static JsonObject toWirePage(JsonObject page) throws InvalidBodyException {
    JsonObject wirePage = new JsonObject();
    Object limit = page.containsKey("limit") ? page.getValue("limit") : page.getValue("size");
    if (limit != null) {
      wirePage.put("size", RequestBodies.pageLimit(limit));
    }
    Object token = page.containsKey("token") ? page.getValue("token") : page.getValue("next_token");
    if (token != null) {
      if (!(token instanceof String tokenValue)) {
        throw new InvalidBodyException("invalid field: page.token must be a string");
      }
      // An empty token is dropped, so it behaves the same as no token.
      if (!tokenValue.isEmpty()) {
        wirePage.put("next_token", tokenValue);
      }
    }
    return wirePage;
  }

  /**
   * Types must be non-blank strings, and ids must be strings but may be blank; the id or name
   * belonging to the searched kind is exempt. Each properties value is optional but must be an
   * object when present; for ACTION the empty action has none, so that check passes.
   */
  private void validate(JsonObject subject, JsonObject action, JsonObject resource) throws InvalidBodyException {
    FieldRules.requireType(subject.getValue("type"), "subject.type");
    if (searchType != SearchType.SUBJECT) {
      FieldRules.requireString(subject.getValue("id"), "subject.id");
    }

    if (searchType != SearchType.ACTION) {
      FieldRules.requireString(action.getValue("name"), "action.name");
    }

    FieldRules.requireType(resource.getValue("type"), "resource.type");
    if (searchType != SearchType.RESOURCE) {
      FieldRules.requireString(resource.getValue("id"), "resource.id");
    }

    FieldRules.optionalObject(subject.getValue("properties"), "subject.properties");
    FieldRules.optionalObject(action.getValue("properties"), "action.properties");
    FieldRules.optionalObject(resource.getValue("properties"), "resource.properties");
  }

  /**
   * A missing key or JSON null yields a fresh empty object, while an array, string or number is
   * rejected as "invalid field: <key> must be an object".
   */
  private static JsonObject objectOrEmpty(JsonObject root, String key) throws InvalidBodyException {
    Object value = root.getValue(key);
    if (value == null) {
      return new JsonObject();
    }
    if (value instanceof JsonObject object) {
      return object;
    }
    throw FieldRules.invalid(key, "must be an object");
  }

  /**
   * Page already holds the wire form produced by toWirePage, keyed "size" and "next_token".
   */
  record SearchRequest(JsonObject subject, JsonObject action, JsonObject resource, JsonObject context, JsonObject page) {}

  /**
   * Exactly one of reply and failure is non-null; the final step chooses the response by checking
   * failure.
   */
  private record Outcome(Message<JsonObject> reply, FailureMapping failure) {}

  private record FailureMapping(int status, String reason) {}

  /**
   * NO_HANDLERS gives 503 "pdp_unavailable" and TIMEOUT gives 503 "search_timeout". A recipient
   * failure with code 503 gives "pdp_unavailable", while code 400 keeps 400 and passes on the
   * recipient's message, or "bad_request" if that is blank. Any other code, for example 500, and
   * any non-ReplyException give 503 "search_failed".
   */
  private static FailureMapping mapFailure(Throwable t) {
    if (t instanceof ReplyException re) {
      if (re.failureType() == ReplyFailure.NO_HANDLERS) {
        return new FailureMapping(FAILURE_NO_SNAPSHOT, "pdp_unavailable");
      }
      if (re.failureType() == ReplyFailure.TIMEOUT) {
        return new FailureMapping(FAILURE_NO_SNAPSHOT, "search_timeout");
      }
      if (re.failureType() == ReplyFailure.RECIPIENT_FAILURE) {
        int code = re.failureCode();
        if (code == FAILURE_NO_SNAPSHOT) {
          return new FailureMapping(FAILURE_NO_SNAPSHOT, "pdp_unavailable");
        }
        if (code == FAILURE_BAD_REQUEST) {
          String msg = re.getMessage();
          return new FailureMapping(FAILURE_BAD_REQUEST, msg == null || msg.isBlank() ? "bad_request" : msg);
        }
        return new FailureMapping(FAILURE_NO_SNAPSHOT, "search_failed");
      }
    }
    return new FailureMapping(FAILURE_NO_SNAPSHOT, "search_failed");
  }
}
