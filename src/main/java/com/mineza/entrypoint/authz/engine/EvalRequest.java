package com.mineza.entrypoint.authz.engine;

import java.util.Map;

/**
 * Immutable evaluation inputs.
 * <p>
 * Carries the AuthZen-shaped tuple (Subject × Action × Resource) plus an arbitrary
 * context map and property maps for subject, resource and action. Missing maps
 * are replaced by empty ones.
 */
public record EvalRequest(
    String subjectType,
    String subjectId,
    String action,
    String resourceType,
    String resourceId,
    Map<String, Object> context,
    Map<String, Object> subjectProperties,
    Map<String, Object> resourceProperties,
    Map<String, Object> actionProperties
) {

    /**
     * Null maps become immutable empty maps; non-null maps are stored as given, without copying.
     */
    public EvalRequest {
        if (context == null) context = Map.of();
        if (subjectProperties == null) subjectProperties = Map.of();
        if (resourceProperties == null) resourceProperties = Map.of();
        if (actionProperties == null) actionProperties = Map.of();
    }

    /**
     * For callers with no property maps; the string fields are not checked for null.
     */
    public EvalRequest(
        final String subjectType,
        final String subjectId,
        final String action,
        final String resourceType,
        final String resourceId,
        final Map<String, Object> context
    ) {
        this(subjectType, subjectId, action, resourceType, resourceId, context, Map.of(), Map.of(), Map.of());
    }
}
