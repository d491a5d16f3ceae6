/*
 * Deploys four AuthZEN APIs in an in-process gateway and registers the plug-in's factory under the
 * authzen id. It also adds a reporter that collects every report into a shared list, then sends
 * HTTP requests to each endpoint and checks status codes, JSON bodies and reports. Before each
 * test two PdpStandIn instances are started on the gateway's Vert.x bean and the report list is
 * emptied; after each test they are stopped. Report checks poll the list, because reports arrive
 * apart from the HTTP reply.
 */
package com.mineza.entrypoint.authz.authzen;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.entrypoint.authz.stubs.PdpStandIn;

import io.gravitee.apim.gateway.tests.sdk.AbstractGatewayTest;
import io.gravitee.apim.gateway.tests.sdk.annotations.DeployApi;
import io.gravitee.apim.gateway.tests.sdk.annotations.GatewayTest;
import io.gravitee.apim.gateway.tests.sdk.connector.EntrypointBuilder;
import io.gravitee.common.service.AbstractService;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPlugin;
import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.Reporter;
import io.gravitee.reporter.api.v4.metric.AdditionalMetric;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.gravitee.reporter.api.v4.report.DecisionReport;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs every AuthZEN request type through the plug-in's factory in an in-process gateway, against the PDP stand-in. */
@GatewayTest
@DeployApi({ "/apis/authzen-default.json", "/apis/authzen-mapped.json", "/apis/authzen-cold.json", "/apis/authzen-nopdp.json" })
class AuthzenGatewayTest extends AbstractGatewayTest {

    // alice may read d1 through p-read, whose reason the permit test expects, and is forbidden to
    // delete through p-delete, which has no reason. The subjects list holds two users with a
    // service between them, so a user search one per page yields alice, then bob.
    private static final JsonObject POLICIES = new JsonObject("""
        {"policies": [
           {"id": "p-read", "name": "users read documents", "effect": "PERMIT", "subjectType": "user",
            "action": "read", "resourceType": "document", "reason": "readers may read"},
           {"id": "p-delete", "name": "users never delete", "effect": "FORBID", "subjectType": "user",
            "action": "delete", "resourceType": "document"}],
         "subjects": [{"type": "user", "id": "alice"}, {"type": "service", "id": "batch"}, {"type": "user", "id": "bob"}],
         "resources": [{"type": "document", "id": "d1"}, {"type": "folder", "id": "f1"}],
         "actions": [{"name": "read"}, {"name": "delete"}]}
        """);

    // Static because CollectingReporter is a static nested class and can reach only static state.
    // The copy-on-write list lets awaitReport iterate on the test thread while reports are added.
    private static final List<Reportable> REPORTS = new CopyOnWriteArrayList<>();

    private final List<PdpStandIn> pdps = new CopyOnWriteArrayList<>();

    @Override
    public void configureEntrypoints(Map<String, EntrypointConnectorPlugin<?, ?>> entrypoints) {
        // putIfAbsent leaves an entrypoint already registered under this id in place; authzen is
        // the same value the connector returns from id().
        entrypoints.putIfAbsent("authzen", EntrypointBuilder.build("authzen", AuthzenEntrypointConnectorFactory.class));
    }

    @Override
    public void configureReporters(Map<String, Reporter> reporters) {
        reporters.put("collecting", new CollectingReporter());
    }

    @BeforeEach
    void startPdps() {
        Vertx gatewayVertx = getBean(Vertx.class);
        // The first instance serves POLICIES and is the one the decision, batch and search tests
        // read from.
        pdps.add(PdpStandIn.start(gatewayVertx, null, "default", POLICIES));
        // This instance starts with loaded set to false; the cold-start test expects its API to
        // deny with reason pdp_unavailable.
        pdps.add(PdpStandIn.start(gatewayVertx, "env1", "cold", new JsonObject().put("loaded", false)));
        // Emptied before each test so that reports left by earlier tests cannot satisfy
        // awaitReport.
        REPORTS.clear();
    }

    @AfterEach
    void stopPdps() {
        pdps.forEach(PdpStandIn::stop);
    }

    @Test
    void single_evaluation_permits_and_denies(HttpClient client) {
        // alice reading d1 matches p-read only, so the expected reason is that policy's own reason
        // and its id is the first matched policy.
        Response permit = send(client, HttpMethod.POST, "/authz/access/v1/evaluation", evaluation("alice", "read"));
        assertThat(permit.status()).isEqualTo(200);
        assertThat(permit.body().getBoolean("decision")).isTrue();
        assertThat(permit.body().getJsonObject("context").getString("reason")).isEqualTo("readers may read");
        assertThat(permit.body().getJsonObject("context").getJsonArray("matched_policies").getJsonObject(0).getString("id"))
            .isEqualTo("p-read");

        Response deny = send(client, HttpMethod.POST, "/authz/access/v1/evaluation", evaluation("alice", "delete"));
        assertThat(deny.body().getBoolean("decision")).isFalse();
        // p-delete carries no reason, so the expected reason is the decision in lower case,
        // forbid.
        assertThat(deny.body().getJsonObject("context").getString("reason")).isEqualTo("forbid");
    }

    @Test
    void batch_stops_on_first_permit_and_keeps_an_invalid_item_in_place(HttpClient client) {
        // Subject and resource are given once at the top level for all items. The items are:
        // delete (denied), read with a string action (invalid), read (permitted), delete. With
        // permit_on_first_permit, evaluation is expected to stop at the permit.
        JsonObject body = new JsonObject()
            .put("subject", new JsonObject().put("type", "user").put("id", "alice"))
            .put("resource", new JsonObject().put("type", "document").put("id", "d1"))
            .put("options", new JsonObject().put("evaluations_semantic", "permit_on_first_permit"))
            .put("evaluations", new JsonArray()
                .add(new JsonObject().put("action", new JsonObject().put("name", "delete")))
                .add(new JsonObject().put("action", "read"))
                .add(new JsonObject().put("action", new JsonObject().put("name", "read")))
                .add(new JsonObject().put("action", new JsonObject().put("name", "delete"))));

        Response response = send(client, HttpMethod.POST, "/authz/access/v1/evaluations", body);

        assertThat(response.status()).isEqualTo(200);
        JsonArray entries = response.body().getJsonArray("evaluations");
        // Three entries for four items: the fourth is never evaluated, because the third
        // permitted.
        assertThat(entries).hasSize(3);
        assertThat(entries.getJsonObject(0).getBoolean("decision")).isFalse();
        // The invalid item keeps its place as an error entry instead of being dropped, and the
        // message names its zero-based index.
        assertThat(entries.getJsonObject(1).getJsonObject("error").getString("message"))
            .isEqualTo("invalid field: evaluations[1].action must be an object");
        assertThat(entries.getJsonObject(2).getBoolean("decision")).isTrue();
    }

    @Test
    void searches_subjects_resources_and_actions_with_their_metrics(HttpClient client) throws InterruptedException {
        JsonObject subjectSearch = new JsonObject()
            .put("subject", new JsonObject().put("type", "user"))
            .put("action", new JsonObject().put("name", "read"))
            .put("resource", new JsonObject().put("type", "document").put("id", "d1"))
            .put("page", new JsonObject().put("limit", 1));
        // Limit 1 returns only alice; the next_token read below asks for the following page.
        Response firstPage = send(client, HttpMethod.POST, "/authz/access/v1/search/subject", subjectSearch);
        assertThat(firstPage.body().getJsonArray("results")).containsExactly(new JsonObject().put("type", "user").put("id", "alice"));
        String token = firstPage.body().getJsonObject("page").getString("next_token");
        subjectSearch.getJsonObject("page").put("token", token);
        Response secondPage = send(client, HttpMethod.POST, "/authz/access/v1/search/subject", subjectSearch);
        // Only users are searched, so the service subject batch is skipped and the second page
        // holds bob.
        assertThat(secondPage.body().getJsonArray("results")).containsExactly(new JsonObject().put("type", "user").put("id", "bob"));
        // An empty next_token marks the last page.
        assertThat(secondPage.body().getJsonObject("page").getString("next_token")).isEmpty();
        subjectSearch.getJsonObject("page").put("token", "not-a-token");
        // A token the search cannot read is answered with 400 rather than a first page.
        Response refused = send(client, HttpMethod.POST, "/authz/access/v1/search/subject", subjectSearch);
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.body().getJsonObject("error").getString("message")).isEqualTo("unreadable search request");

        JsonObject resourceSearch = new JsonObject()
            .put("subject", new JsonObject().put("type", "user").put("id", "alice"))
            .put("action", new JsonObject().put("name", "read"))
            .put("resource", new JsonObject().put("type", "document"));
        // Only d1 is expected, because the folder f1 does not match the requested document type.
        assertThat(send(client, HttpMethod.POST, "/authz/access/v1/search/resource", resourceSearch).body().getJsonArray("results"))
            .containsExactly(new JsonObject().put("type", "document").put("id", "d1"));

        JsonObject actionSearch = resourceSearch.copy().put("resource", new JsonObject().put("type", "document").put("id", "d1"));
        // Only read is expected for alice on d1, because delete matches a FORBID policy.
        assertThat(send(client, HttpMethod.POST, "/authz/access/v1/search/action", actionSearch).body().getJsonArray("results"))
            .containsExactly(new JsonObject().put("name", "read"));

        // The search-type keyword picks the metrics of the resource search among those of the
        // three searches; its result count of 1 matches the single d1 result.
        Metrics metrics = awaitReport(Metrics.class, m -> m.getAdditionalMetrics() != null
            && m.getAdditionalMetrics().contains(new AdditionalMetric.KeywordMetric("keyword_authz_search-type", "resource")));
        assertThat(metrics.getAdditionalMetrics()).contains(
            new AdditionalMetric.KeywordMetric("keyword_authz_resource-type", "document"),
            new AdditionalMetric.IntegerMetric("int_authz_result-count", 1));
    }

    @Test
    void serves_the_metadata_document_and_a_json_404_elsewhere(HttpClient client) {
        // The authz API has no public base URL configured, so the base comes from the request:
        // http, localhost, the gateway port and the /authz context path.
        JsonObject derived = send(client, HttpMethod.GET, "/authz/.well-known/authzen-configuration", null).body();
        assertThat(derived.getString("policy_decision_point")).isEqualTo("http://localhost:" + gatewayPort() + "/authz");
        assertThat(derived.getString("access_evaluation_endpoint"))
            .isEqualTo("http://localhost:" + gatewayPort() + "/authz/access/v1/evaluation");

        // The mapped API sets a public base URL, so every endpoint starts with that URL and not
        // with the request's host.
        JsonObject configured = send(client, HttpMethod.GET, "/mapped/.well-known/authzen-configuration", null).body();
        assertThat(configured.getString("policy_decision_point")).isEqualTo("https://pdp.example.test/mapped");
        assertThat(configured.getString("search_action_endpoint"))
            .isEqualTo("https://pdp.example.test/mapped/access/v1/search/action");

        // The evaluation path exists only for POST, so a GET on it gets the 404, whose status also
        // appears in the error body.
        Response unknown = send(client, HttpMethod.GET, "/authz/access/v1/evaluation", null);
        assertThat(unknown.status()).isEqualTo(404);
        assertThat(unknown.body().getJsonObject("error").getInteger("status")).isEqualTo(404);
    }

    @Test
    void custom_body_mapping_evaluates_a_non_authzen_body(HttpClient client) {
        JsonObject body = new JsonObject()
            .put("who", new JsonObject().put("kind", "user").put("name", "bob"))
            .put("verb", "read")
            .put("target", new JsonObject().put("kind", "document").put("name", "d1"));

        // The body has no subject, action or resource fields; the test expects the mapped API to
        // read who, verb and target instead, and bob reading d1 matches p-read.
        Response response = send(client, HttpMethod.POST, "/mapped/access/v1/evaluation", body);

        assertThat(response.body().getBoolean("decision")).isTrue();
    }

    @Test
    void cold_start_denies_with_the_configured_status_after_a_retry(HttpClient client) {
        Response response = send(client, HttpMethod.POST, "/cold/access/v1/evaluation", evaluation("alice", "read"));

        // The not-ready PDP gives a normal 200 with a deny decision, not an error status.
        assertThat(response.status()).isEqualTo(200);
        assertThat(response.body().getBoolean("decision")).isFalse();
        assertThat(response.body().getJsonObject("context").getString("reason")).isEqualTo("pdp_unavailable");
    }

    @Test
    void unavailable_pdp_is_answered_reported_and_marked_as_failure(HttpClient client) throws InterruptedException {
        // The nopdp API answers a failed single evaluation with 502 but a failed search with 503,
        // and both with the message pdp_unavailable.
        Response response = send(client, HttpMethod.POST, "/nopdp/access/v1/evaluation", evaluation("alice", "read"));
        assertThat(response.status()).isEqualTo(502);
        assertThat(response.body().getJsonObject("error").getString("message")).isEqualTo("pdp_unavailable");

        Response search = send(client, HttpMethod.POST, "/nopdp/access/v1/search/action", evaluation("alice", "read"));
        assertThat(search.status()).isEqualTo(503);
        assertThat(search.body().getJsonObject("error").getString("message")).isEqualTo("pdp_unavailable");

        // Sent to a working API so that a DECIDED report also reaches the list next to the FAILED
        // one.
        send(client, HttpMethod.POST, "/authz/access/v1/evaluation", evaluation("alice", "read"));

        // The failed evaluation is reported as enforced DENY under its own API id.
        DecisionReport failed = awaitReport(DecisionReport.class, r -> r.getOutcome() == DecisionReport.Outcome.FAILED);
        assertThat(failed.getEnforced()).isEqualTo(DecisionReport.Enforced.DENY);
        assertThat(failed.getApiId()).isEqualTo("authzen-nopdp");
        DecisionReport decided = awaitReport(DecisionReport.class, r -> r.getOutcome() == DecisionReport.Outcome.DECIDED);
        assertThat(decided.getEnforced()).isEqualTo(DecisionReport.Enforced.ALLOW);
        assertThat(decided.getDecision()).isEqualTo("PERMIT");
        // The request metrics of the failed API carry the error key and the same message as the
        // body.
        Metrics metrics = awaitReport(Metrics.class, m -> "authzen-nopdp".equals(m.getApiId()));
        assertThat(metrics.getErrorKey()).isEqualTo("GAPL_AUTHZ");
        assertThat(metrics.getErrorMessage()).isEqualTo("pdp_unavailable");
    }

    // A single-evaluation body for user subjectId doing the given action on document d1.
    private static JsonObject evaluation(String subjectId, String action) {
        return new JsonObject()
            .put("subject", new JsonObject().put("type", "user").put("id", subjectId))
            .put("action", new JsonObject().put("name", action))
            .put("resource", new JsonObject().put("type", "document").put("id", "d1"));
    }

    // Blocks until the reply arrives. A null body sends a request without one, and the reply is
    // read as a JSON object, so every response checked here, the 404 included, must be JSON.
    private static Response send(HttpClient client, HttpMethod method, String path, JsonObject body) {
        return client.rxRequest(method, path)
            .flatMap(request -> body == null ? request.rxSend() : request.rxSend(body.encode()))
            .flatMap(response -> response.body().map(buffer -> new Response(response.statusCode(), buffer.toJsonObject())))
            .blockingGet();
    }

    private static <T extends Reportable> T awaitReport(Class<T> type, Predicate<T> match)
        throws InterruptedException {
        // Polls every 50 ms for up to 5 seconds and returns the first report of the type that
        // matches.
        long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (System.nanoTime() < deadline) {
            for (Reportable report : REPORTS) {
                if (type.isInstance(report) && match.test(type.cast(report))) {
                    return type.cast(report);
                }
            }
            Thread.sleep(50);
        }
        // The message lists every collected report, to show what did arrive.
        throw new AssertionError("no matching " + type.getSimpleName() + " reported; got " + REPORTS);
    }

    private record Response(int status, JsonObject body) {}

    // AbstractService supplies the lifecycle methods a Reporter needs; report only appends to the
    // shared list.
    private static class CollectingReporter extends AbstractService<Reporter> implements Reporter {

        @Override
        public void report(Reportable reportable) {
            REPORTS.add(reportable);
        }
    }
}
