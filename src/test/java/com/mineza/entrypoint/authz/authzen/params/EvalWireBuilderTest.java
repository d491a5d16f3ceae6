/*
 * Checks that toRequestJson builds version 2 wire JSON from EvalParams, with subject, action and
 * resource as nested objects. In the context the gateway sets caller, environmentId and apiId over
 * any client copies and keeps the client's other keys, such as ip and batchIndex. The caller's
 * context map is left unchanged.
 */
package com.mineza.entrypoint.authz.authzen.params;

import static org.assertj.core.api.Assertions.assertThat;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EvalWireBuilderTest {

    @Test
    void gateway_writes_caller_and_identity_over_client_copies() {
        Map<String, Object> context = new HashMap<>(Map.of(
            "caller", "client", "apiId", "spoofed", "organizationId", "spoofed", "batchIndex", 1, "ip", "10.0.0.1"));
        EvalParams params = new EvalParams("r", "user", "alice", Map.of("tier", "gold"), "read", Map.of(),
            "document", "d1", Map.of(), context);

        // With null as the third argument the context ends up with no organizationId, so the
        // client's spoofed value is dropped rather than passed through.
        JsonObject wire = EvalWireBuilder.toRequestJson(params, "env1", null, "api1");

        assertThat(wire.getInteger("version")).isEqualTo(2);
        assertThat(wire.getJsonObject("subject")).isEqualTo(new JsonObject(
            "{\"type\":\"user\",\"id\":\"alice\",\"properties\":{\"tier\":\"gold\"}}"));
        assertThat(wire.getJsonObject("action").getString("name")).isEqualTo("read");
        assertThat(wire.getJsonObject("resource").getString("id")).isEqualTo("d1");
        assertThat(wire.getJsonObject("context").getMap()).containsOnly(
            Map.entry("caller", "gateway"), Map.entry("environmentId", "env1"), Map.entry("apiId", "api1"),
            Map.entry("batchIndex", 1), Map.entry("ip", "10.0.0.1"));
        assertThat(context).containsEntry("caller", "client");
    }
}
