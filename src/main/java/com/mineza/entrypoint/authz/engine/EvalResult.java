package com.mineza.entrypoint.authz.engine;

import java.util.List;

/**
 * Result of a single evaluation: the decision, the matched policies, reason
 * annotations and the evaluation duration in nanoseconds.
 */
public record EvalResult(
    Decision decision,
    List<MatchedPolicy> matchedPolicies,
    List<String> reasonAnnotations,
    long evaluationDurationNs
) {

    public enum Decision {
        PERMIT,
        FORBID,
        NOT_APPLICABLE
    }

    /**
     * Effect has no NOT_APPLICABLE; that value exists only as the overall Decision.
     */
    public record MatchedPolicy(String policyId, String policyName, Effect effect) {
        public enum Effect { PERMIT, FORBID }
    }
}
