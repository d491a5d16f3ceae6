package com.mineza.entrypoint.authz.authzen.handlers;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration;
import com.mineza.entrypoint.authz.authzen.mapper.AuthZenResponseMapper;
import com.mineza.entrypoint.authz.authzen.mapper.MatchedPolicySummary;
import com.mineza.entrypoint.authz.authzen.params.EvalParams;
import com.mineza.entrypoint.authz.authzen.params.EvalWireBuilder;
import com.mineza.entrypoint.authz.authzen.report.AuthzDecisionReportFactory;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.v4.report.DecisionReport;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * AUTHZEN batch evaluation. A body without {@code evaluations} (or with an empty array) is a
 * single evaluation and is delegated unchanged to {@link BusEvalHandler}. A body with
 * {@code evaluations} returns the AUTHZEN batch envelope {@code {"evaluations":[...]}} — each
 * entry carries either a decision or an error entry. The short-circuit semantics
 * ({@code deny_on_first_deny}, {@code permit_on_first_permit}) may return fewer entries than
 * the request. Each evaluated item emits its own decision report.
 */
public class BusBatchEvalHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(BusBatchEvalHandler.class);

    private static final String DECISION_PERMIT = "PERMIT";
    /** Maximum short-circuit-batch evaluations in flight at once. */
    private static final int SHORT_CIRCUIT_IN_FLIGHT = 8;

    /** Failure reason for a cold-start denied item. */
    private static final String PDP_UNAVAILABLE = "pdp_unavailable";

    private final AuthzenEntrypointConnectorConfiguration configuration;
    private final AuthzDecisionReportFactory reportFactory;
    private final BusEvalHandler singleEvaluation;

    public BusBatchEvalHandler(AuthzenEntrypointConnectorConfiguration configuration,
                               AuthzDecisionReportFactory reportFactory,
                               BusEvalHandler singleEvaluation) {
        // A null configuration falls back to defaults, so the configuration getters used below
        // never run on null.
        this.configuration = configuration == null ? new AuthzenEntrypointConnectorConfiguration() : configuration;
        this.reportFactory = reportFactory;
        this.singleEvaluation = singleEvaluation;
    }

    public Completable handle(HttpExecutionContext ctx) {
        String requestId = ctx.request().id();
        // The body is read once, parsed here, and then either delegated or evaluated as a batch.
        // It is never parsed twice.
        return ctx.request().bodyOrEmpty().flatMapCompletable(buffer -> {
            ParsedBatch parsed;
            try {
                parsed = parse(requestId, buffer);
            } catch (InvalidBodyException e) {
                // Only whole-request problems reach this point: undecodable or oversize body, a
                // bad options object, a non-array evaluations value, or mistyped top-level fields.
                // Per-item problems become error entries instead.
                return AuthzenResponses.error(ctx, 400, e.getMessage());
            }
            if (parsed.evaluations().isEmpty()) {
                // No (or empty) evaluations array: a single evaluation. Delegate unchanged.
                return singleEvaluation.handleParsed(ctx, parsed.root());
            }
            // evaluateAll only runs with at least one item, so it never builds an empty batch
            // envelope.
            return evaluateAll(ctx, parsed).flatMapCompletable(evaluated -> respond(ctx, evaluated));
        });
    }

    /**
     * Writes the batch envelope; the first failure entry, if any, makes the response a failed decision.
     */
    private static Completable respond(HttpExecutionContext ctx, List<Evaluated> evaluated) {
        JsonObject body = new JsonObject().put("evaluations", new JsonArray(
                evaluated.stream().map(Evaluated::entry).toList()));
        // The body always lists every returned entry. The first non-null failure label, in entry
        // order, turns the whole response into a failed decision; without one the response is a
        // plain OK.
        return evaluated.stream().map(Evaluated::failure).filter(Objects::nonNull).findFirst()
                .map(failure -> AuthzenResponses.failedDecision(ctx, body, failure))
                .orElseGet(() -> AuthzenResponses.ok(ctx, body));
    }

    /**
     * {@code execute_all} evaluates every item and returns one entry per item in request order.
     * The short-circuit semantics keep request order, with a bounded number of evaluations in
     * flight, and stop after the first decisive item (that item included).
     */
    private Single<List<Evaluated>> evaluateAll(HttpExecutionContext ctx, ParsedBatch parsed) {
        if (parsed.semantic() == Semantic.EXECUTE_ALL) {
            List<Single<Evaluated>> perEval = new ArrayList<>(parsed.evaluations().size());
            for (BatchItem item : parsed.evaluations()) {
                // Each report is emitted when its own item resolves, so reports may come out of
                // request order even though entries do not.
                perEval.add(evaluateOne(ctx, item).map(this::reported));
            }
            // zip subscribes to every item at once and hands back results in source order, which
            // keeps the entries aligned with the request. An error from any item errors the whole
            // batch.
            return Single.zip(perEval, results -> {
                List<Evaluated> entries = new ArrayList<>(results.length);
                for (Object r : results) {
                    entries.add((Evaluated) r);
                }
                return entries;
            });
        }
        // Under deny_on_first_deny, stopOn is false. An entry without a boolean decision counts as
        // false, so it stops that semantic but never stops permit_on_first_permit.
        boolean stopOn = parsed.semantic() == Semantic.PERMIT_ON_FIRST_PERMIT;
        // At most 8 items are subscribed ahead with prefetch 1, and output stays in request order.
        // takeUntil keeps the decisive item and cancels the rest. Reporting comes after it, so
        // discarded items are never reported. For example, with 20 items and item 3 denying,
        // entries 0 to 3 are returned and reported.
        return Flowable.fromIterable(parsed.evaluations())
                .concatMapEager(item -> evaluateOne(ctx, item).toFlowable(), SHORT_CIRCUIT_IN_FLIGHT, 1)
                .takeUntil(evaluated -> evaluated.entry().getBoolean("decision", false) == stopOn)
                .map(this::reported)
                .toList();
    }

    private Single<Evaluated> evaluateOne(HttpExecutionContext ctx, BatchItem item) {
        // Invalid items have no report supplier and are never sent to the executor.
        if (item.invalid() != null) {
            // Invalid item: error entry in its position; other items are unaffected.
            return Single.just(
                    new Evaluated(AuthZenResponseMapper.buildInvalidEvaluation(item.invalid()), null, item.invalid()));
        }
        EvalParams params = item.params();
        JsonObject request = EvalWireBuilder.toRequestJson(params,
                configuration.getEnvironmentId(), configuration.getOrganizationId(), configuration.getApiId());
        // Uses the single handler's executor, so batch items go to the same PDP eval address.
        return singleEvaluation.executor().evaluate(request).map(resolution -> toEntry(ctx, params, resolution));
    }

    /**
     * Emits the item's pending decision report, if any.
     */
    private Evaluated reported(Evaluated evaluated) {
        // Suppliers are invoked only here, after an item is kept. This is why discarded
        // short-circuit items produce no report.
        if (evaluated.report() != null) {
            reportFactory.report(evaluated.report());
        }
        return evaluated;
    }

    /**
     * Maps a resolution to a batch entry. Cold-start and unavailable items emit the same
     * not-ready / failed reports as {@link BusEvalHandler}.
     */
    private Evaluated toEntry(HttpExecutionContext ctx, EvalParams params, EvalExecutor.Resolution resolution) {
        return switch (resolution.kind()) {
            case DECIDED -> toEvaluationEntry(ctx, params, resolution.replyBody());
            // No failure label, so a cold-start permit never turns the response into a failed
            // decision.
            case COLD_START_PERMIT -> new Evaluated(
                    AuthZenResponseMapper.buildDecisionBody(true, "cold-start", List.of()),
                    () -> reportFactory.notReady(ctx, params, resolution.replyBody(), DecisionReport.Enforced.ALLOW),
                    null);
            // The configured cold-start status is not consulted here. The item always becomes a
            // failed entry, and its label fails the whole response.
            case COLD_START_DENY -> new Evaluated(
                    AuthZenResponseMapper.buildFailedEvaluation(PDP_UNAVAILABLE),
                    () -> reportFactory.notReady(ctx, params, resolution.replyBody(), DecisionReport.Enforced.DENY),
                    PDP_UNAVAILABLE);
            case UNAVAILABLE -> {
                String failure = EvalExecutor.failureReason(resolution.error());
                yield new Evaluated(AuthZenResponseMapper.buildFailedEvaluation(failure),
                        () -> reportFactory.failed(ctx, params, resolution.error(), DecisionReport.Enforced.DENY),
                        failure);
            }
        };
    }

    /**
     * Maps a decided reply to a decision entry with its pending decision report.
     */
    private Evaluated toEvaluationEntry(HttpExecutionContext ctx, EvalParams params, JsonObject body) {
        // A null reply body is treated as NOT_APPLICABLE, which maps to deny below.
        String decision = body == null ? "NOT_APPLICABLE" : body.getString("decision", "NOT_APPLICABLE");
        List<MatchedPolicySummary> matched = AuthZenResponseMapper.parseMatched(body);
        List<String> reasonAnnotations = AuthZenResponseMapper.parseReasonAnnotations(body);
        // Only the exact string PERMIT allows. NOT_APPLICABLE, other values and different casing
        // all deny.
        boolean permit = DECISION_PERMIT.equals(decision);
        String reason = AuthZenResponseMapper.reasonFor(decision, reasonAnnotations);
        DecisionReport.Enforced enforced = permit ? DecisionReport.Enforced.ALLOW : DecisionReport.Enforced.DENY;
        return new Evaluated(AuthZenResponseMapper.buildDecisionBody(permit, reason, matched),
                () -> reportFactory.decided(ctx, params, body, enforced), null);
    }

    /**
     * Parses the batch body. A body without {@code evaluations} parses to an empty list and is
     * evaluated as a single evaluation rather than rejected.
     */
    ParsedBatch parse(String requestId, Buffer buffer) throws InvalidBodyException {
        JsonObject root = RequestBodies.decode(buffer, configuration.getMaxBodyBytes());
        AuthzenEntrypointConnectorConfiguration.BodyMapping mapping = configuration.getBodyMapping();
        // Options are checked before evaluations. An invalid options value therefore rejects even
        // a body that would otherwise be delegated as a single evaluation.
        Semantic semantic = semanticOf(root);
        Object evaluationsValue = root.getValue("evaluations");
        // A present but non-array evaluations value fails the whole request. A JSON null is
        // treated as absent.
        if (evaluationsValue != null && !(evaluationsValue instanceof JsonArray)) {
            throw new InvalidBodyException("invalid field: evaluations must be an array");
        }
        JsonArray evaluations = (JsonArray) evaluationsValue;
        if (evaluations == null || evaluations.isEmpty()) {
            return new ParsedBatch(root, List.of(), semantic);
        }
        BodyFields topLevel = BodyFields.topLevelOf(root);
        // Top-level field types are checked once. A failure here is a 400 for the whole request,
        // unlike the per-item errors below.
        topLevel.requireTypesOfPresentFields(mapping);
        List<BatchItem> out = new ArrayList<>(evaluations.size());
        // Shared correlation id across the batch; context values are flat scalars.
        String batchId = UUID.randomUUID().toString();
        for (int i = 0; i < evaluations.size(); i++) {
            try {
                EvalParams params = itemParams(topLevel, evaluations.getValue(i), i, requestId, mapping);
                // batchIndex is zero-based and batchSize counts invalid items too. For example,
                // with 3 items the indices are 0, 1, 2 and the size is 3. Invalid items get no
                // context entries.
                params.context().put("batchId", batchId);
                params.context().put("batchIndex", i);
                params.context().put("batchSize", evaluations.size());
                out.add(BatchItem.valid(params));
            } catch (InvalidBodyException e) {
                // The error stays at its request position, so entry i still answers
                // evaluations[i].
                out.add(BatchItem.invalid(e.getMessage()));
            }
        }
        return new ParsedBatch(root, out, semantic);
    }

    private static EvalParams itemParams(BodyFields topLevel, Object raw, int index, String requestId,
            AuthzenEntrypointConnectorConfiguration.BodyMapping mapping) throws InvalidBodyException {
        // Null, strings, numbers and arrays all make only this item invalid.
        if (!(raw instanceof JsonObject)) {
            throw new InvalidBodyException("invalid field: evaluations[" + index + "] must be an object");
        }
        // The prefix puts the item position into field errors, for example evaluations[2].
        return topLevel.item((JsonObject) raw, "evaluations[" + index + "].").evalParams(requestId, mapping);
    }

    private static Semantic semanticOf(JsonObject root) throws InvalidBodyException {
        Object options = root.getValue("options");
        if (options == null) {
            return Semantic.EXECUTE_ALL;
        }
        if (!(options instanceof JsonObject)) {
            throw new InvalidBodyException("invalid field: options must be an object");
        }
        Object semantic = ((JsonObject) options).getValue("evaluations_semantic");
        if (semantic == null) {
            return Semantic.EXECUTE_ALL;
        }
        // A non-string semantic becomes an empty name and falls through to the 400 below. Names
        // are case-sensitive.
        String name = semantic instanceof String s ? s : "";
        return switch (name) {
            case "execute_all" -> Semantic.EXECUTE_ALL;
            case "deny_on_first_deny" -> Semantic.DENY_ON_FIRST_DENY;
            case "permit_on_first_permit" -> Semantic.PERMIT_ON_FIRST_PERMIT;
            default -> throw new InvalidBodyException("invalid field: options.evaluations_semantic must be one of"
                    + " execute_all, deny_on_first_deny, permit_on_first_permit");
        };
    }

    enum Semantic {
        EXECUTE_ALL, DENY_ON_FIRST_DENY, PERMIT_ON_FIRST_PERMIT
    }

    /** One batch item: fully parsed params, or the reason it is invalid. */
    record BatchItem(EvalParams params, String invalid) {
        static BatchItem valid(EvalParams params) {
            return new BatchItem(params, null);
        }

        static BatchItem invalid(String message) {
            return new BatchItem(null, message);
        }
    }

    /**
     * root is kept so a non-batch body can be handed to the single handler without decoding it
     * again.
     */
    record ParsedBatch(JsonObject root, List<BatchItem> evaluations, Semantic semantic) {
    }

    /**
     * A batch entry with its pending report. {@code failure} is the error label when the item
     * is a failure or invalid entry, else null.
     */
    private record Evaluated(JsonObject entry, Supplier<DecisionReport> report, String failure) {
    }
}
