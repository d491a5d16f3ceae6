/*
 * Routes each request of an AuthZEN API by method and path to one of five handlers, or answers it
 * itself. The constructor builds one eval handler, a batch handler that is given that eval
 * handler, and three search handlers keyed by their paths. All of them share the configuration,
 * and the eval and batch handlers share one report factory. handleRequest sends the POST paths to
 * their handlers and builds the metadata document for the GET path; any other request gets a JSON
 * 404. handleResponse adds nothing, because the handlers write the whole reply.
 */
package com.mineza.entrypoint.authz.authzen;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration;
import com.mineza.entrypoint.authz.authzen.handlers.AuthzenResponses;
import com.mineza.entrypoint.authz.authzen.handlers.BusBatchEvalHandler;
import com.mineza.entrypoint.authz.authzen.handlers.BusEvalHandler;
import com.mineza.entrypoint.authz.authzen.handlers.BusSearchHandler;
import com.mineza.entrypoint.authz.authzen.report.AuthzDecisionReportFactory;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ListenerType;
import io.gravitee.gateway.reactive.api.connector.entrypoint.sync.HttpEntrypointSyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpRequest;
import io.gravitee.gateway.report.ReporterService;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;

import java.util.Map;
import java.util.Set;

/**
 * The AuthZEN entrypoint: answers the AuthZEN evaluation and search requests, and the PDP metadata document, on the
 * paths below the API's context path. Every other request gets a JSON 404.
 */
public class AuthzenEntrypointConnector extends HttpEntrypointSyncConnector {

    /**
     * The value this connector reports from id(); the gateway test registers the factory under the
     * same id.
     */
    static final String ENTRYPOINT_ID = "authzen";

    /**
     * The path constants are compared with pathInfo, which is relative to the API's context path:
     * a POST to /authz/access/v1/evaluation on an API at /authz arrives as /access/v1/evaluation.
     */
    static final String EVALUATION_PATH = "/access/v1/evaluation";
    static final String EVALUATIONS_PATH = "/access/v1/evaluations";
    static final String SEARCH_SUBJECT_PATH = "/access/v1/search/subject";
    static final String SEARCH_RESOURCE_PATH = "/access/v1/search/resource";
    static final String SEARCH_ACTION_PATH = "/access/v1/search/action";
    /**
     * The only path answered to GET; a GET on any other path gets the 404.
     */
    static final String METADATA_PATH = "/.well-known/authzen-configuration";

    private final AuthzenEntrypointConnectorConfiguration configuration;
    private final BusEvalHandler evalHandler;
    private final BusBatchEvalHandler batchHandler;
    /**
     * Immutable and keyed by exact path, so any path other than the three search paths looks up to
     * null.
     */
    private final Map<String, BusSearchHandler> searchHandlers;

    public AuthzenEntrypointConnector(AuthzenEntrypointConnectorConfiguration configuration, Vertx vertx,
                                      ReporterService reporterService) {
        this.configuration = configuration;
        String environmentId = configuration.getEnvironmentId();
        String targetPdpId = configuration.getTargetPdpId();
        AuthzDecisionReportFactory reportFactory = new AuthzDecisionReportFactory(reporterService);
        // The eval handler is built first because the batch handler on the next line takes it as
        // an argument.
        this.evalHandler = new BusEvalHandler(configuration, vertx, environmentId, targetPdpId, reportFactory);
        this.batchHandler = new BusBatchEvalHandler(configuration, reportFactory, evalHandler);
        // Map.of rejects duplicate keys, so the three search paths must stay distinct or
        // construction fails.
        this.searchHandlers = Map.of(
            SEARCH_SUBJECT_PATH,
            new BusSearchHandler(configuration, vertx, environmentId, targetPdpId, BusSearchHandler.SearchType.SUBJECT),
            SEARCH_RESOURCE_PATH,
            new BusSearchHandler(configuration, vertx, environmentId, targetPdpId, BusSearchHandler.SearchType.RESOURCE),
            SEARCH_ACTION_PATH,
            new BusSearchHandler(configuration, vertx, environmentId, targetPdpId, BusSearchHandler.SearchType.ACTION)
        );
    }

    @Override
    public String id() {
        return ENTRYPOINT_ID;
    }

    @Override
    public ListenerType supportedListenerType() {
        return ListenerType.HTTP;
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        return Set.of(ConnectorMode.REQUEST_RESPONSE);
    }

    @Override
    public int matchCriteriaCount() {
        return 0;
    }

    @Override
    public boolean matches(HttpExecutionContext ctx) {
        // The only entrypoint of its listener: every request of the API is an AuthZEN request.
        return true;
    }

    @Override
    public Completable handleRequest(HttpExecutionContext ctx) {
        HttpMethod method = ctx.request().method();
        String path = ctx.request().pathInfo();
        // HttpMethod is an enum, so == is an exact comparison; a request with any other method
        // skips both branches and gets the 404.
        if (method == HttpMethod.POST) {
            if (EVALUATION_PATH.equals(path)) {
                return evalHandler.handle(ctx);
            }
            if (EVALUATIONS_PATH.equals(path)) {
                return batchHandler.handle(ctx);
            }
            // Checked after the two exact evaluation paths; a null here means an unknown POST
            // path, which falls through to the 404.
            BusSearchHandler searchHandler = searchHandlers.get(path);
            if (searchHandler != null) {
                return searchHandler.handle(ctx);
            }
        } else if (method == HttpMethod.GET && METADATA_PATH.equals(path)) {
            // The document is rebuilt on each request because the derived base depends on the
            // scheme and host the request came in on.
            return AuthzenResponses.ok(ctx, metadata(baseUrl(ctx.request())));
        }
        // For example, a GET on /access/v1/evaluation ends here with the message "no AuthZEN
        // endpoint for GET /access/v1/evaluation".
        return AuthzenResponses.error(ctx, 404, "no AuthZEN endpoint for " + method + " " + path);
    }

    @Override
    public Completable handleResponse(HttpExecutionContext ctx) {
        // The handlers write the whole response.
        return Completable.complete();
    }

    /** The configured public base URL, else the base the request came in on; without a trailing slash. */
    private String baseUrl(HttpRequest request) {
        String configured = configuration.getPublicBaseUrl();
        // A blank configured URL counts as unset, so a configuration field left empty falls back
        // to the request's own base.
        String base = configured != null && !configured.isBlank()
            ? configured
            : request.scheme() + "://" + request.host() + request.contextPath();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * The base itself is the PDP identifier, and each endpoint is the base followed by its path
     * constant.
     */
    private static JsonObject metadata(String base) {
        return new JsonObject()
            .put("policy_decision_point", base)
            .put("access_evaluation_endpoint", base + EVALUATION_PATH)
            .put("access_evaluations_endpoint", base + EVALUATIONS_PATH)
            .put("search_subject_endpoint", base + SEARCH_SUBJECT_PATH)
            .put("search_resource_endpoint", base + SEARCH_RESOURCE_PATH)
            .put("search_action_endpoint", base + SEARCH_ACTION_PATH);
    }
}
