/*
 * Builds the AuthZEN connector for one API: the configuration JSON is read into the configuration
 * class through the gateway's plug-in helper, and the Vert.x and reporter service are taken from
 * the deployment context. An unreadable configuration is logged and yields null instead of an
 * exception.
 */
package com.mineza.entrypoint.authz.authzen;

import com.mineza.entrypoint.authz.authzen.configuration.AuthzenEntrypointConnectorConfiguration;

import io.gravitee.gateway.reactive.api.ListenerType;
import io.gravitee.gateway.reactive.api.connector.entrypoint.sync.HttpEntrypointSyncConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.exception.PluginConfigurationException;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.vertx.rxjava3.core.Vertx;

import org.slf4j.Logger;

/**
 * Creates the AuthZEN entrypoint of an API from its configuration JSON, with the gateway's Vert.x and reporting
 * service.
 */
public class AuthzenEntrypointConnectorFactory implements HttpEntrypointSyncConnectorFactory {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzenEntrypointConnectorFactory.class);

    private final PluginConfigurationHelper pluginConfigurationHelper;

    public AuthzenEntrypointConnectorFactory(PluginConfigurationHelper pluginConfigurationHelper) {
        this.pluginConfigurationHelper = pluginConfigurationHelper;
    }

    @Override
    public ListenerType supportedListenerType() {
        return ListenerType.HTTP;
    }

    @Override
    public AuthzenEntrypointConnector createConnector(DeploymentContext deploymentContext, String configuration) {
        // Only PluginConfigurationException is caught here; any other exception from reading the
        // configuration or building the connector still propagates.
        try {
            // A missing configuration reads as the defaults.
            return new AuthzenEntrypointConnector(
                pluginConfigurationHelper.readConfiguration(AuthzenEntrypointConnectorConfiguration.class, configuration),
                deploymentContext.getComponent(Vertx.class),
                deploymentContext.getComponent(ReporterService.class)
            );
        } catch (PluginConfigurationException e) {
            log.error("Cannot create the AuthZEN entrypoint: invalid configuration", e);
            // The caller receives no connector rather than an exception, so the log entry above is
            // the only record of the invalid configuration.
            return null;
        }
    }
}
