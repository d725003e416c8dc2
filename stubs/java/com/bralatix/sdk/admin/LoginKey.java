// Stand-in for the host server's SDK: what the host keeps of a login (in the session) to rebuild it.
package com.bralatix.sdk.admin;

import java.io.Serializable;

public interface LoginKey<T> extends Serializable {
    T toLogin();
}
