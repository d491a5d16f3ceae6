package com.mineza.entrypoint.authz.authzen.mapper;

/** A policy that matched an evaluation, as returned to the caller; the effect is PERMIT or FORBID, or null. */
public record MatchedPolicySummary(String policyId, String policyName, String effect) {}
