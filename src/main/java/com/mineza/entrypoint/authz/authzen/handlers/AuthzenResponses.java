package com.mineza.entrypoint.authz.authzen.handlers;

import com.mineza.entrypoint.authz.authzen.mapper.AuthZenResponseMapper;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpResponse;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.json.JsonObject;

/**
 * Writes the entrypoint's JSON HTTP responses and interrupts the execution. Errors and failed decisions mark the
 * request as an AuthZEN failure for metrics via the shared {@link #FAILURE_KEY}.
 */
public final class AuthzenResponses {

    /** Metric error key marking an AuthZEN-level failure. */
    public static final String FAILURE_KEY = "GAPL_AUTHZ";
    private static final String CONTENT_TYPE = "application/json";

    private AuthzenResponses() {}

    /** 200 with a decision. */
    public static Completable ok(HttpExecutionContext ctx, JsonObject body) {
        return write(ctx, 200, body);
    }

    /** An error status with a diagnostic body, marked as an AuthZEN failure. */
    public static Completable error(HttpExecutionContext ctx, int status, String message) {
        // The same message goes to the metrics and into the error body.
        markFailure(ctx, message);
        return write(ctx, status, AuthZenResponseMapper.buildErrorBody(status, message));
    }

    /**
     * A decision returned as HTTP 200 while counted as an AuthZEN failure: the {@code decision} is written verbatim
     * and the {@code reason} is recorded in the metrics.
     */
    public static Completable failedDecision(HttpExecutionContext ctx, JsonObject decision, String reason) {
        // The status stays 200, so the caller gets a normal decision. Only the metrics show the
        // failure.
        markFailure(ctx, reason);
        return write(ctx, 200, decision);
    }

    /** Mark the request as an AuthZEN failure in the metrics. */
    private static void markFailure(HttpExecutionContext ctx, String message) {
        Metrics metrics = ctx.metrics();
        // Without metrics the response is still written, but the failure is not counted.
        if (metrics != null) {
            metrics.setErrorKey(FAILURE_KEY);
            metrics.setErrorMessage(message);
        }
    }

    private static Completable write(HttpExecutionContext ctx, int status, JsonObject body) {
        HttpResponse response = ctx.response();
        response.status(status);
        response.headers().set("Content-Type", CONTENT_TYPE);
        // The body must be non-null because it is encoded here.
        response.body(Buffer.buffer(body.encode()));
        // Interrupting ends the execution, so no later step overrides the response set above.
        return ctx.interrupt();
    }
}
