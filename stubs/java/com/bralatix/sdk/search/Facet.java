// Stand-in for the host server's SDK: a facet (a field whose values group the results).
package com.bralatix.sdk.search;

public record Facet(String name) {}
