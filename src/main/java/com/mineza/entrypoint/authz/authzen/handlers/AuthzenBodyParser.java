package com.mineza.entrypoint.authz.authzen.handlers;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration;
import com.mineza.entrypoint.authz.authzen.params.EvalParams;

import io.vertx.core.json.JsonObject;

import lombok.CustomLog;

/**
 * Parses an AuthZEN JSON body into an {@link EvalParams} for a single evaluation, using the JsonPaths of the
 * configured {@link AuthzenEntrypointConnectorConfiguration.BodyMapping}.
 */
@CustomLog
public class AuthzenBodyParser {

    private final AuthzenEntrypointConnectorConfiguration configuration;

    public AuthzenBodyParser(AuthzenEntrypointConnectorConfiguration configuration) {
        // A null configuration is replaced by a default one, so getBodyMapping never meets null
        // and the canonical AuthZEN paths apply.
        this.configuration =
            configuration != null ? configuration : new AuthzenEntrypointConnectorConfiguration();
    }

    /**
     * Reads the whole root with no defaults document. A missing or mistyped field raises
     * InvalidBodyException.
     */
    EvalParams parseAuthzenBody(String requestId, JsonObject root) throws InvalidBodyException {
        return BodyFields.of(root).evalParams(requestId, configuration.getBodyMapping());
    }
}
