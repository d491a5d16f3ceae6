/*
 * STAND-IN, not the real class: no registry serves a reporter API that holds DecisionReport, so this small
 * replacement lets the plug-in compile and its tests run. It is compiled beside the plug-in but left out of the
 * plug-in jar and zip; the gateway that loads the plug-in supplies the real one.
 */
package io.gravitee.reporter.api.v4.report;

import io.gravitee.reporter.api.AbstractReportable;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** One authorization decision taken at the entrypoint: what was asked, what the PDP answered and what was enforced. */
@Getter
@Setter
public class DecisionReport extends AbstractReportable {

    /** What the gateway enforced for the request. */
    public enum Enforced {
        ALLOW,
        DENY,
    }

    /** How the evaluation ended: a PDP decision, a PDP that was not ready, or a failure to reach it. */
    public enum Outcome {
        DECIDED,
        NOT_READY,
        FAILED,
    }

    private String requestId;
    private String apiId;
    private String environmentId;
    private String organizationId;
    private String subjectType;
    private String subjectId;
    private String action;
    private String resourceType;
    private String resourceId;
    private Outcome outcome;
    private String decision;
    private List<String> matchedPolicyIds;
    private String error;
    private Enforced enforced;
}
