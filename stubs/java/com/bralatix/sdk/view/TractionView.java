// Stand-in for the host server's SDK: a page that a plug-in programs (the host's view route).
package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import java.io.IOException;

public abstract class TractionView {
    protected final Context context;

    protected TractionView(ViewAssembly assembly) {
        this.context = assembly.getContext();
    }

    /** Writes the page to the context's writer. */
    public abstract void generate() throws IOException;
}
