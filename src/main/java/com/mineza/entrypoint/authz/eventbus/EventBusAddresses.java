package com.mineza.entrypoint.authz.eventbus;

/**
 * Canonical event bus channel names.
 *
 * <p><strong>Per-PDP addressing.</strong> {@code environment:targetPdpId} is the
 * runtime key: a {@code targetPdpId == "default"} request uses the default
 * addresses; any other PDP uses a {@code :scope:<env>:<pdp>} overlay.</p>
 */
public final class EventBusAddresses {

    /** Default-scope eval channel. */
    public static final String AUTHZ_PDP_REQUEST = "service:authz-pdp";

    /** Default-scope definition-sync channel. */
    public static final String AUTHZ_PDP_SYNC = "service:authz-pdp:sync";

    /** Default-scope search channel. */
    public static final String AUTHZ_PDP_SEARCH = "service:authz-pdp:search";

    /** Default-scope provision channel. */
    public static final String AUTHZ_PDP_PROVISION = "service:authz-pdp:provision";

    /**
     * Scope-overlay channel segment separating the default set from named-scope
     * channels.
     */
    static final String SCOPE_SEGMENT = ":scope:";

    /** Sentinel {@code targetPdpId} naming the default scope. */
    public static final String DEFAULT_SCOPE = "default";

    /** Per-environment broadcast address; the suffix is the environment id. */
    public static String broadcastAddress(String environmentId) {
        // Has no scope segment and no PDP id. For "prod" this gives
        // "service:authz-pdp:sync:broadcast:prod".
        return AUTHZ_PDP_SYNC + ":broadcast:" + environmentId;
    }

    /**
     * Runtime key {@code environment:targetPdpId}, built from the raw
     * {@code targetPdpId} without any sentinel mapping.
     */
    public static String runtimeKey(String environmentId, String targetPdpId) {
        // Plain concatenation with no escaping, e.g. ("prod", "pdp1") gives "prod:pdp1"; a null
        // part becomes the text "null".
        return environmentId + ":" + targetPdpId;
    }

    /**
     * Definition-sync address for a {@code (environment, targetPdpId)} scope.
     * {@code "default"} targetPdpId resolves to the default channel
     * ({@link #AUTHZ_PDP_SYNC}); any other value resolves to that PDP's
     * {@code :scope:} overlay.
     */
    public static String syncAddress(String environmentId, String targetPdpId) {
        // The default scope ignores environmentId, so every environment shares one default
        // channel. A null targetPdpId is not default and gets an overlay.
        if (DEFAULT_SCOPE.equals(targetPdpId)) return AUTHZ_PDP_SYNC;
        return syncAddress(runtimeKey(environmentId, targetPdpId));
    }

    /** {@link #syncAddress(String, String)} addressed by a pre-built {@link #runtimeKey}. */
    public static String syncAddress(String runtimeKey) {
        // "prod:pdp1" gives "service:authz-pdp:sync:scope:prod:pdp1". This form never maps to the
        // default channel, even for a key ending in ":default".
        return AUTHZ_PDP_SYNC + SCOPE_SEGMENT + runtimeKey;
    }

    /**
     * Eval-channel address for a {@code (environment, targetPdpId)} scope.
     * {@code "default"} ⇒ {@link #AUTHZ_PDP_REQUEST}; any other value ⇒ the
     * {@code :scope:} overlay.
     */
    public static String evalAddress(String environmentId, String targetPdpId) {
        // Same default rule as syncAddress: environmentId is ignored for "default".
        if (DEFAULT_SCOPE.equals(targetPdpId)) return AUTHZ_PDP_REQUEST;
        return evalAddress(runtimeKey(environmentId, targetPdpId));
    }

    /** {@link #evalAddress(String, String)} addressed by a pre-built {@link #runtimeKey}. */
    public static String evalAddress(String runtimeKey) {
        return AUTHZ_PDP_REQUEST + SCOPE_SEGMENT + runtimeKey;
    }

    /** Search channel for a {@code (environment, targetPdpId)} scope. */
    public static String searchAddress(String environmentId, String targetPdpId) {
        // Same default rule as syncAddress: environmentId is ignored for "default".
        if (DEFAULT_SCOPE.equals(targetPdpId)) return AUTHZ_PDP_SEARCH;
        return searchAddress(runtimeKey(environmentId, targetPdpId));
    }

    /** {@link #searchAddress(String, String)} addressed by a pre-built {@link #runtimeKey}. */
    public static String searchAddress(String runtimeKey) {
        return AUTHZ_PDP_SEARCH + SCOPE_SEGMENT + runtimeKey;
    }

    private EventBusAddresses() {}
}
