/*
 * Drives EvalExecutor over a real Vert.x event bus, where a test consumer on ADDRESS plays the
 * PDP. The executor maps each outcome to a Resolution whose Kind depends on the reply's ready flag
 * and on NoSnapshotPolicy. calls counts the requests that reached the consumer within one test.
 * The Vertx instance is closed after each test, which also removes the consumers.
 */
package com.mineza.entrypoint.authz.authzen.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration;
import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration.NoSnapshotPolicy;

import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.eventbus.Message;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EvalExecutorTest {

    private static final String ADDRESS = "test:eval";
    /**
     * A reply with ready false is treated as a cold start and handled by the no-snapshot policy.
     */
    private static final JsonObject NOT_READY = new JsonObject().put("ready", false);
    /**
     * With ready true the reply counts as a decision and is handed back as replyBody.
     */
    private static final JsonObject DECIDED = new JsonObject().put("ready", true).put("decision", "PERMIT");

    private final Vertx vertx = Vertx.vertx();
    private final AtomicInteger calls = new AtomicInteger();

    @AfterEach
    void close() {
        vertx.close().blockingAwait();
    }

    /**
     * Registers the consumer and waits for its registration, then runs one evaluation with the
     * given policy and blocks on it. Every call adds another consumer on ADDRESS, but a
     * point-to-point send reaches only one of them, so calls counts requests.
     */
    private EvalExecutor.Resolution evaluate(NoSnapshotPolicy policy, Consumer<Message<JsonObject>> pdp) {
        vertx.eventBus().<JsonObject>consumer(ADDRESS, message -> {
            calls.incrementAndGet();
            pdp.accept(message);
        }).rxCompletionHandler().blockingAwait();
        AuthzenEntrypointConnectorConfiguration configuration = new AuthzenEntrypointConnectorConfiguration();
        configuration.setNoSnapshotPolicy(policy);
        return new EvalExecutor(configuration, vertx, ADDRESS).evaluate(new JsonObject()).blockingGet();
    }

    @Test
    void not_ready_reply_follows_the_no_snapshot_policy() {
        assertThat(evaluate(NoSnapshotPolicy.PERMIT, m -> m.reply(NOT_READY)).kind())
            .isEqualTo(EvalExecutor.Kind.COLD_START_PERMIT);
        assertThat(evaluate(NoSnapshotPolicy.DENY, m -> m.reply(NOT_READY)).kind())
            .isEqualTo(EvalExecutor.Kind.COLD_START_DENY);
        // Two evaluations each sent one request, so PERMIT and DENY do not retry.
        assertThat(calls).hasValue(2);
    }

    @Test
    void retry_then_deny_asks_once_more_and_denies_when_still_cold() {
        assertThat(evaluate(NoSnapshotPolicy.RETRY_THEN_DENY, m -> m.reply(NOT_READY)).kind())
            .isEqualTo(EvalExecutor.Kind.COLD_START_DENY);
        // A single consumer saw two requests: the first ask and one retry, and then the executor
        // denies.
        assertThat(calls).hasValue(2);
    }

    @Test
    void retry_then_deny_takes_the_decision_of_the_retry() {
        EvalExecutor.Resolution warmed = evaluate(NoSnapshotPolicy.RETRY_THEN_DENY,
            m -> m.reply(calls.get() == 1 ? NOT_READY : DECIDED));
        assertThat(warmed.kind()).isEqualTo(EvalExecutor.Kind.DECIDED);
        assertThat(warmed.replyBody()).isEqualTo(DECIDED);
    }

    @Test
    void bus_failures_and_unreadable_replies_are_unavailable() {
        // Nothing listens on "test:nobody". The configuration is null here, and no error comes
        // from it on this path.
        EvalExecutor.Resolution noHandler = new EvalExecutor(null, vertx, "test:nobody").evaluate(new JsonObject()).blockingGet();
        assertThat(noHandler.kind()).isEqualTo(EvalExecutor.Kind.UNAVAILABLE);
        assertThat(EvalExecutor.failureReason(noHandler.error())).isEqualTo("pdp_unavailable");

        // A consumer that fails the message is reported differently from an address with no
        // handler.
        EvalExecutor.Resolution failed = evaluate(NoSnapshotPolicy.DENY, m -> m.fail(500, "boom"));
        assertThat(failed.kind()).isEqualTo(EvalExecutor.Kind.UNAVAILABLE);
        assertThat(EvalExecutor.failureReason(failed.error())).isEqualTo("evaluation_failed");

        // A timeout is mapped straight from a ReplyException, with no wait on the bus.
        assertThat(EvalExecutor.failureReason(new ReplyException(ReplyFailure.TIMEOUT, "late"))).isEqualTo("evaluation_timeout");
    }

    @Test
    void reply_without_ready_fails_closed() {
        EvalExecutor.Resolution resolution = evaluate(NoSnapshotPolicy.PERMIT, m -> m.reply(new JsonObject().put("decision", "PERMIT")));
        assertThat(resolution.kind()).isEqualTo(EvalExecutor.Kind.UNAVAILABLE);
        // A reply without ready fails closed even under PERMIT, and error stays null because the
        // bus call itself succeeded.
        assertThat(resolution.error()).isNull();
    }
}
