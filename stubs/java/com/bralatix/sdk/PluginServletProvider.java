// Stand-in for the host server's SDK: a plug-in that contributes servlets.
package com.bralatix.sdk;

public interface PluginServletProvider {
    void registerServlets(ServletRegistrar registrar);
}
