package com.mineza.entrypoint.authz.authzen.params;

import java.util.Map;

/**
 * One evaluation as read from an AuthZEN body. The context is the mutable map it is given, so the batch handler
 * can add its batch keys to it.
 */
public record EvalParams(
    String requestId,
    String subjectType,
    String subjectId,
    Map<String, Object> subjectProperties,
    String action,
    Map<String, Object> actionProperties,
    String resourceType,
    String resourceId,
    Map<String, Object> resourceProperties,
    Map<String, Object> context
) {}
