// Stand-in for the host server's shared search views: a search engine's admin page, for server
// administrators: the engine's product display and what its index admin data puts in the scope.
package com.bralatix.search.shared.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import core.traction.sdk.search.SearchEngine_;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.StringEscapeUtils;

public abstract class SearchAdmin extends TractionView {
    protected SearchAdmin(ViewAssembly assembly) {
        super(assembly);
    }

    protected abstract SearchEngine_<?, ?> getEngine();

    @Override
    public void generate() {
        try {
            context.getSecurityManager().checkServerAdminX();
        } catch (AuthenticationException e) {
            e.bail(context);
            throw new ViewCompleteException();
        }
        SearchEngine_<?, ?> engine = getEngine();
        SearchEngine.ProductDisplay product = engine.getProductDisplay(context);
        Scope scope = new Scope(context.getDefaultJournalRequest());
        engine.getIndexAdminData().modifyScope(scope);
        PrintWriter out = context.getWriter();
        out.println("<!DOCTYPE html><html><head><title>Search admin</title></head><body>");
        out.println("<h1>" + html(product.serverName() + " " + Objects.toString(product.versionId(), "(version unknown)")) + "</h1>");
        out.println("<p>Collection: " + html(engine.getSearchConfig().getCollectionName()) + "</p><dl>");
        for (Map.Entry<String, Object> variable : scope.getVariables().entrySet()) {
            out.println("<dt>" + html(variable.getKey()) + "</dt><dd>" + html(String.valueOf(variable.getValue())) + "</dd>");
        }
        out.println("</dl></body></html>");
    }

    private static String html(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
