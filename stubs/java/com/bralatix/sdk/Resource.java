// Stand-in for the host server's SDK: something held until closed (a running timer).
package com.bralatix.sdk;

public interface Resource extends AutoCloseable {
    @Override
    void close();
}
