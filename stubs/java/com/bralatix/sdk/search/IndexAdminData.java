// Stand-in for the host server's SDK: what a search engine adds to its admin page's scope.
package com.bralatix.sdk.search;

import com.bralatix.sdk.sdl.Scope;

public abstract class IndexAdminData {
    public abstract SearchEngine getEngine();

    protected abstract void modifyScopeCustom(Scope scope);

    public final void modifyScope(Scope scope) {
        modifyScopeCustom(scope);
    }
}
