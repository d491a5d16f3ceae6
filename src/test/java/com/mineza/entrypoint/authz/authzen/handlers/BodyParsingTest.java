/*
 * Tests body parsing in two parts. BodyFields reads a decoded JSON object into EvalParams through
 * the paths of a BodyMapping, and lays a batch item over the top level with a prefix that shows up
 * in error paths. RequestBodies turns a Buffer into a JsonObject under a byte limit and checks
 * page limits. Each failure is asserted by its exact message.
 */
package com.mineza.entrypoint.authz.authzen.handlers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration.BodyMapping;
import com.mineza.entrypoint.authz.authzen.params.EvalParams;

import io.gravitee.gateway.api.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

class BodyParsingTest {

    /**
     * A BodyMapping with no setters called, so its paths read the subject, action, resource and
     * context keys used in these bodies.
     */
    private static final BodyMapping CANONICAL = new BodyMapping();

    @Test
    void canonical_body_gives_every_field_and_drops_client_batch_keys() throws InvalidBodyException {
        JsonObject body = new JsonObject("""
            {"subject": {"type": "user", "id": "alice", "properties": {"tier": "gold"}},
             "action": {"name": "read"},
             "resource": {"type": "document", "id": "d1"},
             "context": {"ip": "10.0.0.1", "batchIndex": 7}}
            """);

        // The request id is passed in rather than read from the body, and comes back as requestId.
        EvalParams params = BodyFields.of(body).evalParams("req-1", CANONICAL);

        assertThat(params).extracting(EvalParams::requestId, EvalParams::subjectType, EvalParams::subjectId,
                EvalParams::action, EvalParams::resourceType, EvalParams::resourceId)
            .containsExactly("req-1", "user", "alice", "read", "document", "d1");
        assertThat(params.subjectProperties()).containsEntry("tier", "gold");
        // batchIndex in the client's context is removed and ip is kept.
        assertThat(params.context()).containsOnlyKeys("ip");
    }

    @Test
    void batch_item_falls_back_to_the_top_level_and_its_own_fields_win() throws InvalidBodyException {
        JsonObject root = new JsonObject("""
            {"subject": {"type": "user", "id": "alice"},
             "action": {"name": "read"},
             "resource": {"type": "document", "id": "d1"},
             "evaluations": [{}]}
            """);
        JsonObject item = new JsonObject("""
            {"action": {"name": "write"}, "resource": {"id": "d2"}}
            """);

        // Trace: action "write" and resource id "d2" come from the item, while subject "alice"
        // comes from root because the item has no subject.
        EvalParams params = BodyFields.topLevelOf(root).item(item, "evaluations[0].").evalParams("r", CANONICAL);

        assertThat(params.subjectId()).isEqualTo("alice");
        assertThat(params.action()).isEqualTo("write");
        // The item's resource has no type: the required leaf still falls back to the top level.
        assertThat(params.resourceType()).isEqualTo("document");
        assertThat(params.resourceId()).isEqualTo("d2");
        // Parsing leaves the caller's root object as it was: its evaluations array is still there.
        assertThat(root.containsKey("evaluations")).isTrue();
    }

    @Test
    void errors_name_the_field_its_item_and_the_mapped_path() {
        JsonObject noSubjectId = new JsonObject("""
            {"subject": {"type": "user"}, "action": {"name": "read"}, "resource": {"type": "doc", "id": "d1"}}
            """);
        // The reported field is the path without its "$." prefix.
        assertThatThrownBy(() -> BodyFields.of(noSubjectId).evalParams("r", CANONICAL))
            .hasMessage("missing required field: subject.id");

        JsonObject blankType = noSubjectId.copy().put("resource", new JsonObject().put("type", " ").put("id", "d1"));
        blankType.getJsonObject("subject").put("id", "alice");
        // The top level is empty, so the whitespace-only type cannot fall back and counts as
        // blank. The error carries the item prefix "evaluations[2].", and subject.id is set above
        // so that this is the only fault.
        assertThatThrownBy(() -> BodyFields.of(new JsonObject()).item(blankType, "evaluations[2].").evalParams("r", CANONICAL))
            .hasMessage("invalid field: evaluations[2].resource.type must not be blank");

        BodyMapping custom = new BodyMapping();
        // Only the subject type path moves, and the error messages follow it as "who.kind".
        custom.setSubjectTypePath("$.who.kind");
        assertThatThrownBy(() -> BodyFields.of(new JsonObject().put("who", new JsonObject().put("kind", 3)))
                .evalParams("r", custom))
            .hasMessage("invalid field: who.kind must be a string");
        // When "who" is a string, the error names the parent that cannot be walked into. The
        // missing subject.id is not reported, so the who error comes first.
        assertThatThrownBy(() -> BodyFields.of(new JsonObject().put("who", "x")).evalParams("r", custom))
            .hasMessage("invalid field: who must be an object");
    }

    @Test
    void request_bodies_reject_empty_oversize_and_invalid_json() throws InvalidBodyException {
        // An empty buffer fails before the limit is looked at.
        assertThatThrownBy(() -> RequestBodies.decode(Buffer.buffer(), 10)).hasMessage("request body is required");
        // The text is 9 characters, but é takes two bytes in UTF-8, so the body is 10 bytes: the
        // limit counts bytes.
        assertThatThrownBy(() -> RequestBodies.decode(Buffer.buffer("{\"a\":\"é\"}"), 9))
            .hasMessage("request body too large: 10 bytes exceeds limit of 9");
        assertThatThrownBy(() -> RequestBodies.decode(Buffer.buffer("{not json"), 100))
            .hasMessage("request body is not valid JSON");
        // {"a":1} is exactly 7 bytes and passes at limit 7, so a body equal to the limit is
        // accepted.
        assertThat(RequestBodies.decode(Buffer.buffer("{\"a\":1}"), 7).getInteger("a")).isEqualTo(1);
    }

    @Test
    void page_limits_take_non_negative_integers_and_clamp_large_ones() throws InvalidBodyException {
        // A whole-valued double is accepted and converted, so 5.0 gives 5.
        assertThat(RequestBodies.pageLimit(5.0)).isEqualTo(5);
        // 10,000,000,000 is above 2,147,483,647 and is clamped to it instead of failing.
        assertThat(RequestBodies.pageLimit(10_000_000_000L)).isEqualTo(Integer.MAX_VALUE);
        // Each of these is refused with the same message: a fraction, a negative number, a numeric
        // string and NaN.
        for (Object invalid : new Object[] { 2.5, -1, "10", Double.NaN }) {
            assertThatThrownBy(() -> RequestBodies.pageLimit(invalid))
                .hasMessage("invalid field: page.limit must be a non-negative integer");
        }
    }
}
