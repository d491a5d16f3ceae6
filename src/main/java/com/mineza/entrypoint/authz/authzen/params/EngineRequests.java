/*
 * Copies each field of an EvalParams into an EvalRequest one for one, with no checks or defaults;
 * the request ID is not carried over.
 */
package com.mineza.entrypoint.authz.authzen.params;

import com.mineza.entrypoint.authz.engine.EvalRequest;

/** Turns parsed AuthZEN parameters into engine requests. */
public final class EngineRequests {

    private EngineRequests() {}

    public static EvalRequest toEvalRequest(EvalParams params) {
        // Most fields are Strings or maps of one type, so a swapped pair would still compile; keep
        // this order in step with the EvalRequest constructor.
        return new EvalRequest(
            params.subjectType(),
            params.subjectId(),
            params.action(),
            params.resourceType(),
            params.resourceId(),
            params.context(),
            params.subjectProperties(),
            params.resourceProperties(),
            params.actionProperties()
        );
    }
}
