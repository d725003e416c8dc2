// Stand-in for the host server's SDK: a read-only property source.
package com.bralatix.sdk.props;

public interface GetProperty {
    String getProperty(String name);
}
