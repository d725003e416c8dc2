// Stand-in for the host server's SDK: where a plug-in registers its servlets.
package com.bralatix.sdk;

import javax.servlet.http.HttpServlet;

public interface ServletRegistrar {
    /** Serves {@code path} exactly. */
    void addServlet(HttpServlet servlet, String path);

    /** Serves every path under {@code pathPrefix} (which ends with '/'). */
    void addServletWildcardPath(HttpServlet servlet, String pathPrefix);
}
