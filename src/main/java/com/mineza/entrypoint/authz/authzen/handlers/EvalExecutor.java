/*
 * Sends an evaluation request over the event bus with a 2000 ms timeout and classifies the reply
 * as a Resolution. A reply with ready=true is a decision, and one with ready=false is a cold start
 * resolved by the configured no-snapshot policy, which may permit, deny, or retry once after 250
 * ms and then deny. Any other reply, and every transport failure, becomes UNAVAILABLE.
 * failureReason turns a transport error into a reason string for callers.
 */
package com.mineza.entrypoint.authz.authzen.handlers;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

final class EvalExecutor {

  private static final Logger log = NodeLoggerFactory.getLogger(EvalExecutor.class);

  static final long EVAL_SEND_TIMEOUT_MS = 2_000L;

  static final long RETRY_BACKOFF_MS = 250L;

  enum Kind {
    DECIDED,
    COLD_START_PERMIT,
    COLD_START_DENY,
    UNAVAILABLE,
  }

  /**
   * replyBody is set for every kind except UNAVAILABLE; error is the transport failure for
   * UNAVAILABLE, or null when the reply arrived but could not be classified.
   */
  record Resolution(Kind kind, JsonObject replyBody, Throwable error) {
    static Resolution decided(JsonObject body) {
      return new Resolution(Kind.DECIDED, body, null);
    }

    static Resolution coldStartPermit(JsonObject body) {
      return new Resolution(Kind.COLD_START_PERMIT, body, null);
    }

    static Resolution coldStartDeny(JsonObject body) {
      return new Resolution(Kind.COLD_START_DENY, body, null);
    }

    static Resolution unavailable(Throwable error) {
      return new Resolution(Kind.UNAVAILABLE, null, error);
    }
  }

  private final AuthzenEntrypointConnectorConfiguration configuration;
  private final Vertx vertx;
  private final String evalAddress;

  EvalExecutor(AuthzenEntrypointConnectorConfiguration configuration, Vertx vertx, String evalAddress) {
    this.configuration = configuration == null ? new AuthzenEntrypointConnectorConfiguration() : configuration;
    this.vertx = vertx;
    this.evalAddress = evalAddress;
  }

  /**
   * onErrorReturn here covers only the first send; the retry path in resolve has its own, so a
   * failed retry also yields UNAVAILABLE.
   */
  Single<Resolution> evaluate(JsonObject requestJson) {
    return requestOnce(requestJson)
      .flatMap(body -> resolve(requestJson, body, true))
      .onErrorReturn(this::onTransportError);
  }

  /**
   * allowRetry is true only for the first reply, so each evaluate sends at most two requests.
   * Under RETRY_THEN_DENY, a first reply with ready=false waits 250 ms and resends; if the second
   * reply is still ready=false, this runs with allowRetry false and returns coldStartDeny carrying
   * the second body.
   */
  private Single<Resolution> resolve(JsonObject requestJson, JsonObject body, boolean allowRetry) {
    if (isReady(body)) {
      return Single.just(Resolution.decided(body));
    }

    // Reached for a null body, a missing "ready", or a non-boolean "ready"; these fail closed as
    // UNAVAILABLE without an error.
    if (!isColdStart(body)) {
      log.warn("Authz PDP eval reply was successful but not parseable; failing closed");
      return Single.just(Resolution.unavailable(null));
    }

    AuthzenEntrypointConnectorConfiguration.NoSnapshotPolicy policy = configuration.getNoSnapshotPolicy();
    return switch (policy) {
      case PERMIT -> Single.just(Resolution.coldStartPermit(body));
      case DENY -> Single.just(Resolution.coldStartDeny(body));
      case RETRY_THEN_DENY -> {
        if (allowRetry) {
          yield Completable
            .timer(RETRY_BACKOFF_MS, TimeUnit.MILLISECONDS)
            .andThen(requestOnce(requestJson))
            .flatMap(retry -> resolve(requestJson, retry, false))
            .onErrorReturn(this::onTransportError);
        }
        yield Single.just(Resolution.coldStartDeny(body));
      }
    };
  }

  /**
   * Only NO_HANDLERS and TIMEOUT get their own reasons; recipient failures, other exceptions and
   * null all give "evaluation_failed".
   */
  static String failureReason(Throwable err) {
    if (err instanceof ReplyException re) {
      if (re.failureType() == ReplyFailure.NO_HANDLERS) {
        return "pdp_unavailable";
      }
      if (re.failureType() == ReplyFailure.TIMEOUT) {
        return "evaluation_timeout";
      }
    }
    return "evaluation_failed";
  }

  private Resolution onTransportError(Throwable err) {
    log.warn("Authz PDP bus eval failed (address={}): {}", evalAddress, err.getMessage());
    return Resolution.unavailable(err);
  }

  private Single<JsonObject> requestOnce(JsonObject requestJson) {
    DeliveryOptions options = new DeliveryOptions().setSendTimeout(EVAL_SEND_TIMEOUT_MS);
    return vertx
      .eventBus()
      .<JsonObject>rxRequest(evalAddress, requestJson, options)
      .map(reply -> reply.body());
  }

  private static boolean isReady(JsonObject body) {
    return body != null && body.getBoolean("ready", false);
  }

  /**
   * Requires a literal boolean false, so a missing "ready" key is not treated as a cold start.
   */
  private static boolean isColdStart(JsonObject body) {
    return body != null && Boolean.FALSE.equals(body.getValue("ready"));
  }
}
