package com.mineza.entrypoint.authz.authzen.report;

import com.mineza.entrypoint.authz.authzen.mapper.AuthZenResponseMapper;
import com.mineza.entrypoint.authz.authzen.mapper.MatchedPolicySummary;
import com.mineza.entrypoint.authz.authzen.params.EvalParams;

import io.gravitee.gateway.reactive.api.context.ContextAttributes;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.reporter.api.v4.report.DecisionReport;
import io.vertx.core.json.JsonObject;

import java.util.function.Supplier;

/**
 * Builds one {@link DecisionReport} per evaluation -- decided, not ready or failed -- and hands it to the gateway's
 * {@link ReporterService}, which passes it on to the registered reporters.
 */
public class AuthzDecisionReportFactory {

    private final ReporterService reporterService;

    public AuthzDecisionReportFactory(ReporterService reporterService) {
        this.reporterService = reporterService;
    }

    /** Builds the report and sends it to the reporters. */
    public void report(Supplier<DecisionReport> report) {
        reporterService.report(report.get());
    }

    /** The PDP answered with a decision. */
    public DecisionReport decided(HttpExecutionContext ctx, EvalParams params, JsonObject reply,
                                  DecisionReport.Enforced enforced) {
        DecisionReport report = base(ctx, params, DecisionReport.Outcome.DECIDED, enforced);
        report.setDecision(reply == null ? null : reply.getString("decision"));
        report.setMatchedPolicyIds(
            AuthZenResponseMapper.parseMatched(reply).stream().map(MatchedPolicySummary::policyId).toList());
        return report;
    }

    /** The PDP answered that it has no policies loaded yet; the no-snapshot policy decided. */
    public DecisionReport notReady(HttpExecutionContext ctx, EvalParams params, JsonObject reply,
                                   DecisionReport.Enforced enforced) {
        return base(ctx, params, DecisionReport.Outcome.NOT_READY, enforced);
    }

    /** The PDP could not be reached or its reply could not be read (a null error). */
    public DecisionReport failed(HttpExecutionContext ctx, EvalParams params, Throwable error,
                                 DecisionReport.Enforced enforced) {
        DecisionReport report = base(ctx, params, DecisionReport.Outcome.FAILED, enforced);
        report.setError(error == null ? "reply could not be read" : String.valueOf(error.getMessage()));
        return report;
    }

    private static DecisionReport base(HttpExecutionContext ctx, EvalParams params, DecisionReport.Outcome outcome,
                                       DecisionReport.Enforced enforced) {
        DecisionReport report = new DecisionReport();
        report.setTimestamp(ctx.request().timestamp());
        report.setRequestId(params.requestId());
        report.setApiId(ctx.getAttribute(ContextAttributes.ATTR_API));
        report.setEnvironmentId(ctx.getAttribute(ContextAttributes.ATTR_ENVIRONMENT));
        report.setOrganizationId(ctx.getAttribute(ContextAttributes.ATTR_ORGANIZATION));
        report.setSubjectType(params.subjectType());
        report.setSubjectId(params.subjectId());
        report.setAction(params.action());
        report.setResourceType(params.resourceType());
        report.setResourceId(params.resourceId());
        report.setOutcome(outcome);
        report.setEnforced(enforced);
        return report;
    }
}
