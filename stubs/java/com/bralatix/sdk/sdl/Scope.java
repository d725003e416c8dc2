// Stand-in for the host server's SDK: the variables of a page being rendered.
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.CJournalRequest;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scope {
    private final CJournalRequest jrequest;
    private final Map<String, Object> variables = new LinkedHashMap<>();

    public Scope(CJournalRequest jrequest) {
        this.jrequest = jrequest;
    }

    public CJournalRequest getCurrentJournalRequest() {
        return jrequest;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /** The variable when it is a {@code type}, else null. */
    public <T> T getGlobalVariable(String name, Class<T> type) {
        return type.isInstance(variables.get(name)) ? type.cast(variables.get(name)) : null;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
