package com.bralatix.oauth.server;

import com.bralatix.sdk.PluginServletProvider;
import com.bralatix.sdk.ServletRegistrar;

/**
 * Registers {@link OAuthServlet} at sub-paths under
 * {@code /traction/mcp/oauth/} (covers the AS endpoints:
 * {@code authorize}, {@code token}, {@code register}, and the AS metadata
 * doc) plus the bare-root {@code /.well-known/...} aliases for RFC 9728
 * protected-resource metadata and the OAuth AS metadata.
 *
 * <p>One servlet instance, three URL maps. The servlet's
 * {@code doGet}/{@code doPost} dispatcher reads
 * {@code request.getRequestURI()} to decide which endpoint handler to invoke.
 */
public class OAuthServletProvider implements PluginServletProvider {
    @Override
    public void registerServlets(ServletRegistrar registrar) {
        OAuthServlet servlet = new OAuthServlet();
        registrar.addServletWildcardPath(servlet, "/traction/mcp/oauth/");
        registrar.addServlet(servlet, "/.well-known/oauth-authorization-server/traction/mcp/oauth");
        registrar.addServlet(servlet, "/.well-known/oauth-protected-resource/traction/mcp");
    }
}
