/*
 * Answers one authorization evaluation request: the body is decoded and size-checked, parsed into
 * params, converted to a wire request and sent through the executor to the PDP eval address fixed
 * at construction. The executor's resolution picks both the decision report and the HTTP response,
 * and report and response are produced in that order for every resolution kind. Decode and parse
 * failures end as 400 errors before anything is sent. The batch handler reuses this class through
 * handleParsed and executor(), so a batch without evaluations and each batch item share this PDP
 * address.
 */
package com.mineza.entrypoint.authz.authzen.handlers;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration;
import com.mineza.entrypoint.authz.authzen.mapper.AuthZenResponseMapper;
import com.mineza.entrypoint.authz.authzen.mapper.MatchedPolicySummary;
import com.mineza.entrypoint.authz.authzen.params.EngineRequests;
import com.mineza.entrypoint.authz.authzen.params.EvalParams;
import com.mineza.entrypoint.authz.authzen.params.EvalWireBuilder;
import com.mineza.entrypoint.authz.authzen.report.AuthzDecisionReportFactory;
import com.mineza.entrypoint.authz.engine.EvalResult;
import com.mineza.entrypoint.authz.eventbus.EventBusAddresses;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.v4.report.DecisionReport;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * AUTHZEN single evaluation over the event bus. The request body is parsed into
 * {@link EvalParams} ({@link AuthzenBodyParser}) and dispatched via {@link EvalExecutor} to the
 * PDP's eval address for {@link #environmentId}/{@link #targetPdpId}. A missing or blank PDP id
 * falls back to {@code default}.
 */
public class BusEvalHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(BusEvalHandler.class);

    private final AuthzenEntrypointConnectorConfiguration configuration;
    private final String environmentId;
    private final String targetPdpId;
    private final AuthzenBodyParser parser;
    private final EvalExecutor executor;
    private final AuthzDecisionReportFactory reportFactory;

    public BusEvalHandler(AuthzenEntrypointConnectorConfiguration configuration, Vertx vertx,
                          String environmentId, String targetPdpId, AuthzDecisionReportFactory reportFactory) {
        this.configuration = configuration == null ? new AuthzenEntrypointConnectorConfiguration() : configuration;
        this.environmentId = environmentId;
        // A null or blank PDP id, e.g. "  ", falls back to the default scope, so the address below
        // always has a non-blank PDP segment.
        this.targetPdpId = (targetPdpId == null || targetPdpId.isBlank()) ? EventBusAddresses.DEFAULT_SCOPE : targetPdpId;
        this.parser = new AuthzenBodyParser(this.configuration);
        // Must come after environmentId and targetPdpId are assigned, because evalRequestAddress
        // reads them; the executor keeps this one address for the handler's lifetime.
        this.executor = new EvalExecutor(this.configuration, vertx, evalRequestAddress());
        this.reportFactory = reportFactory;
    }

    /**
     * Package-private so BusBatchEvalHandler can send each batch item through this same executor
     * and address.
     */
    EvalExecutor executor() {
        return executor;
    }

    /** The PDP's eval request address. */
    String evalRequestAddress() {
        // Built from the constructor's environmentId, not configuration.getEnvironmentId(); the
        // configuration's ids only go into the request JSON.
        return EventBusAddresses.evalAddress(environmentId, targetPdpId);
    }

    public Completable handle(HttpExecutionContext ctx) {
        // bodyOrEmpty yields a buffer even without a body, so decoding, not this method, decides
        // how an empty request is answered.
        return ctx.request().bodyOrEmpty().flatMapCompletable(buffer -> handleBody(ctx, buffer));
    }

    /**
     * A body that cannot be decoded (oversize, invalid JSON) is answered with a 400.
     */
    Completable handleBody(HttpExecutionContext ctx, Buffer buffer) {
        JsonObject root;
        try {
            // The configured maximum body size is enforced here; an oversize or non-JSON body
            // raises InvalidBodyException.
            root = RequestBodies.decode(buffer, configuration.getMaxBodyBytes());
        } catch (InvalidBodyException e) {
            return AuthzenResponses.error(ctx, 400, e.getMessage());
        }
        // Also the entry point for BusBatchEvalHandler when its evaluations array is missing or
        // empty, so the root arrives already decoded.
        return handleParsed(ctx, root);
    }

    /**
     * An invalid request is answered with a 400.
     */
    Completable handleParsed(HttpExecutionContext ctx, JsonObject root) {
        EvalParams params;
        try {
            // Any parser rejection is a 400 and never reaches the PDP.
            params = parser.parseAuthzenBody(ctx.request().id(), root);
        } catch (InvalidBodyException e) {
            // Returning here skips evaluate, so neither a PDP request nor a decision report is
            // produced for a rejected body.
            return AuthzenResponses.error(ctx, 400, e.getMessage());
        }
        return evaluate(ctx, params);
    }

    /**
     * Dispatches the parsed params to the PDP and renders the resolution as the response.
     */
    private Completable evaluate(HttpExecutionContext ctx, EvalParams params) {
        // Params are first turned into an engine eval request, then wrapped with the environment,
        // organization and API ids from configuration.
        JsonObject requestJson = EvalWireBuilder.toRequestJson(EngineRequests.toEvalRequest(params),
                configuration.getEnvironmentId(),
                configuration.getOrganizationId(),
                configuration.getApiId());
        // Nothing is written until the executor's Single emits a resolution; render then decides
        // the status and body.
        return executor.evaluate(requestJson).flatMapCompletable(resolution -> render(ctx, params, resolution));
    }

    /**
     * Reports the resolution and writes the matching response.
     */
    private Completable render(HttpExecutionContext ctx, EvalParams params, EvalExecutor.Resolution resolution) {
        // Each branch hands the report factory a supplier before writing the response, so every
        // resolution kind is reported exactly once.
        return switch (resolution.kind()) {
            case DECIDED -> decideFromReply(ctx, params, resolution.replyBody());
            // Cold-start permit answers 200 with decision true, reason "cold-start" and no matched
            // policies.
            case COLD_START_PERMIT -> {
                reportFactory.report(() -> reportFactory.notReady(ctx, params, resolution.replyBody(), DecisionReport.Enforced.ALLOW));
                yield writeDecision(ctx, true, "cold-start", List.of());
            }
            case COLD_START_DENY -> {
                reportFactory.report(() -> reportFactory.notReady(ctx, params, resolution.replyBody(), DecisionReport.Enforced.DENY));
                // The configured cold-start status chooses between an error response and a 200
                // denial decision, both with reason pdp_unavailable.
                yield denyAsDecisionOrError(ctx, configuration.getColdStartStatus(), "pdp_unavailable");
            }
            case UNAVAILABLE -> {
                reportFactory.report(() -> reportFactory.failed(ctx, params, resolution.error(), DecisionReport.Enforced.DENY));
                // The reason comes from EvalExecutor.failureReason on the resolution error, and
                // the configured unavailable status picks the response shape.
                yield denyAsDecisionOrError(ctx, configuration.getUnavailableStatus(), EvalExecutor.failureReason(resolution.error()));
            }
        };
    }

    /**
     * A non-200 status is written as an error; otherwise a failed denial decision carrying the reason.
     */
    private Completable denyAsDecisionOrError(HttpExecutionContext ctx, int status, String reason) {
        // A status such as 503 yields error(503, reason); only exactly 200 yields a deny decision
        // body with the reason, written as a failed decision.
        if (status != 200) {
            return AuthzenResponses.error(ctx, status, reason);
        }
        return AuthzenResponses.failedDecision(ctx,
                AuthZenResponseMapper.buildDecisionBody(false, reason, List.of()), reason);
    }

    private Completable decideFromReply(HttpExecutionContext ctx, EvalParams params, JsonObject reply) {
        EvalResult result = toEvalResult(reply);
        String decision = result.decision() == null ? EvalResult.Decision.NOT_APPLICABLE.name() : result.decision().name();
        List<MatchedPolicySummary> matched = AuthZenResponseMapper.toMatched(result);
        List<String> reasonAnnotations = AuthZenResponseMapper.toReasonAnnotations(result);
        // Only PERMIT allows; DENY, NOT_APPLICABLE or any other decision is enforced as a denial.
        boolean permit = EvalResult.Decision.PERMIT.name().equals(decision);
        String reason = AuthZenResponseMapper.reasonFor(decision, reasonAnnotations);

        DecisionReport.Enforced enforced = permit ? DecisionReport.Enforced.ALLOW : DecisionReport.Enforced.DENY;
        // The report gets the raw reply JSON rather than the EvalResult rebuilt from it.
        reportFactory.report(() -> reportFactory.decided(ctx, params, reply, enforced));

        return writeDecision(ctx, permit, reason, matched);
    }

    /**
     * Tolerant conversion: an unknown decision string becomes NOT_APPLICABLE, non-string reason
     * entries and non-object matched entries are skipped, and an unknown effect name leaves the
     * effect null rather than failing.
     */
    private static EvalResult toEvalResult(JsonObject reply) {
        EvalResult.Decision decision;
        try {
            // A missing decision key defaults to NOT_APPLICABLE; a present but unknown name is
            // caught below and mapped to the same value.
            decision = EvalResult.Decision.valueOf(
                    reply.getString("decision", EvalResult.Decision.NOT_APPLICABLE.name()));
        } catch (IllegalArgumentException e) {
            decision = EvalResult.Decision.NOT_APPLICABLE;
        }
        List<String> reasons = new ArrayList<>();
        JsonArray reasonArray = reply.getJsonArray("reasonAnnotations");
        if (reasonArray != null) {
            reasonArray.forEach(reasonItem -> {
                if (reasonItem instanceof String s) {
                    reasons.add(s);
                }
            });
        }
        List<EvalResult.MatchedPolicy> matched = new ArrayList<>();
        JsonArray matchedArray = reply.getJsonArray("matchedPolicies");
        if (matchedArray != null) {
            for (Object item : matchedArray) {
                if (item instanceof JsonObject mp) {
                    EvalResult.MatchedPolicy.Effect effect = null;
                    String effectName = mp.getString("effect");
                    if (effectName != null) {
                        try {
                            effect = EvalResult.MatchedPolicy.Effect.valueOf(effectName);
                        } catch (IllegalArgumentException ignored) {
                            // unknown effect: leave null
                        }
                    }
                    matched.add(new EvalResult.MatchedPolicy(
                            mp.getString("policyId"), mp.getString("policyName"), effect));
                }
            }
        }
        return new EvalResult(decision, matched, reasons, 0L);
    }

    private Completable writeDecision(HttpExecutionContext ctx, boolean decision, String reason,
                                      List<MatchedPolicySummary> matched) {
        // Every decision written here, permit or deny, goes out through AuthzenResponses.ok.
        return AuthzenResponses.ok(ctx, AuthZenResponseMapper.buildDecisionBody(decision, reason, matched));
    }

}
