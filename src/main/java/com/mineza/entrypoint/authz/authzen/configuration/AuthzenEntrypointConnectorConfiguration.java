package com.mineza.entrypoint.authz.authzen.configuration;

import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnectorConfiguration;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuration of the AuthZEN entrypoint: the no-snapshot policy, the AuthZEN body-mapping JsonPaths, the statuses
 * returned when no decision can be made, the body size cap and the optional PDP target and resource scope.
 */
@Getter
@Setter
public class AuthzenEntrypointConnectorConfiguration implements EntrypointConnectorConfiguration {

    /**
     * A null policy reads as DENY through getNoSnapshotPolicy, so callers never see null.
     */
    public enum NoSnapshotPolicy {
        DENY,
        RETRY_THEN_DENY,
        PERMIT,
    }

    /**
     * The JsonPaths read from the AuthZEN body to build an evaluation. The defaults are the canonical AuthZEN fields,
     * so an AuthZEN body evaluates with no mapping configuration.
     */
    @Getter
    @Setter
    public static class BodyMapping {

        private String subjectTypePath = "$.subject.type";
        private String subjectIdPath = "$.subject.id";
        private String subjectPropertiesPath = "$.subject.properties";
        private String actionPath = "$.action.name";
        private String actionPropertiesPath = "$.action.properties";
        private String resourceTypePath = "$.resource.type";
        private String resourceIdPath = "$.resource.id";
        private String resourcePropertiesPath = "$.resource.properties";
        private String contextPath = "$.context";

        /** Every configured, non-null path. */
        public List<String> paths() {
            // A path set to null drops out here, so no entry is ever null. The order follows the
            // field declarations.
            return Stream
                .of(
                    subjectTypePath,
                    subjectIdPath,
                    subjectPropertiesPath,
                    actionPath,
                    actionPropertiesPath,
                    resourceTypePath,
                    resourceIdPath,
                    resourcePropertiesPath,
                    contextPath
                )
                .filter(Objects::nonNull)
                .toList();
        }
    }

    private NoSnapshotPolicy noSnapshotPolicy = NoSnapshotPolicy.DENY;

    /** The configured body mapping; a null mapping falls back to the canonical AuthZEN paths. */
    private BodyMapping bodyMapping = new BodyMapping();

    // The HTTP status returned on a cold start; a non-answerable value falls back to 503.
    private int coldStartStatus = 503;

    // The HTTP status returned when the PDP is unavailable; a non-answerable value falls back to 503.
    private int unavailableStatus = 503;

    // Maximum AuthZEN request body size in bytes; a non-positive value falls back to the default.
    private int maxBodyBytes = 262144;

    // Optional PDP target.
    private String targetPdpId;

    // Explicit resource scope.
    private String environmentId;
    private String organizationId;
    private String apiId;

    // Optional public base URL callers use to reach the API.
    private String publicBaseUrl;

    /** The effective no-snapshot policy; a null value falls back to DENY. */
    public NoSnapshotPolicy getNoSnapshotPolicy() {
        return noSnapshotPolicy == null ? NoSnapshotPolicy.DENY : noSnapshotPolicy;
    }

    /** The effective body mapping; a null value falls back to the default mapping. */
    public BodyMapping getBodyMapping() {
        // When the field is null, each call returns a new default mapping and the field stays
        // null. Changes made to the returned object are therefore not kept.
        return bodyMapping == null ? new BodyMapping() : bodyMapping;
    }

    /** The effective cold-start status; a non-answerable status falls back to 503. */
    public int getColdStartStatus() {
        return answerableStatus(coldStartStatus);
    }

    /** The effective unavailable status; a non-answerable status falls back to 503. */
    public int getUnavailableStatus() {
        return answerableStatus(unavailableStatus);
    }

    // Only 200 and 400-599 are answerable; anything else is coerced to this 503 (Service Unavailable) fallback.
    private static final int FALLBACK_STATUS = 503;

    /**
     * For example, 200 and 404 are kept, while 302, 100 and 600 all become 503.
     */
    private static int answerableStatus(int configured) {
        return (configured == 200) || (configured >= 400 && configured <= 599)
            ? configured
            : FALLBACK_STATUS;
    }

    /** The effective body cap; a non-positive value falls back to the default rather than rejecting every request. */
    public int getMaxBodyBytes() {
        // Keep this literal equal to the field's initial value (262144 bytes = 256 * 1024).
        // Otherwise an unset and a non-positive cap would differ.
        return maxBodyBytes <= 0 ? 262144 : maxBodyBytes;
    }
}
