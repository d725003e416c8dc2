// Stand-in for the host server's SDK: what a view is made for (the request's context).
package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;

public class ViewAssembly {
    private final Context context;

    public ViewAssembly(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
