/*
 * Checks that the connector configuration falls back to its defaults when given a null policy, a
 * null body mapping, 302 as the cold-start status and a zero body limit. The defaults it expects
 * are DENY, the nine-path mapping, 503 and 262144 bytes. A 404 unavailable status is kept as set.
 */
package com.mineza.entrypoint.authz.authzen.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class AuthzenEntrypointConnectorConfigurationTest {

    @Test
    void unset_or_unanswerable_values_fall_back_to_the_defaults() {
        AuthzenEntrypointConnectorConfiguration configuration = new AuthzenEntrypointConnectorConfiguration();
        configuration.setNoSnapshotPolicy(null);
        configuration.setBodyMapping(null);
        configuration.setColdStartStatus(302);
        configuration.setUnavailableStatus(404);
        configuration.setMaxBodyBytes(0);

        assertThat(configuration.getNoSnapshotPolicy()).isEqualTo(AuthzenEntrypointConnectorConfiguration.NoSnapshotPolicy.DENY);
        assertThat(configuration.getBodyMapping().paths()).contains("$.subject.type", "$.context").hasSize(9);
        assertThat(configuration.getColdStartStatus()).isEqualTo(503);
        assertThat(configuration.getUnavailableStatus()).isEqualTo(404);
        // 262144 is 256 × 1024, the limit that replaces the zero set above.
        assertThat(configuration.getMaxBodyBytes()).isEqualTo(262144);
    }
}
