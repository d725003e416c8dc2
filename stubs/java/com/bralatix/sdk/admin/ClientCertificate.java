// Stand-in for the host server's SDK: the TLS client certificate a request came with.
package com.bralatix.sdk.admin;

public record ClientCertificate(String subject) {}
