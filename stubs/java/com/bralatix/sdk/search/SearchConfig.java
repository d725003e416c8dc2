// Stand-in for the host server's SDK: a search engine's settings, and the journal's collection
// (kept in the journal's properties).
package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import java.util.Map;

public abstract class SearchConfig {
    /** The collection of a journal that has set none. */
    public static final String DEFAULT_COLLECTION_NAME = "journal";

    private final GetProperty props;

    protected SearchConfig(GetProperty props) {
        this.props = props;
    }

    public abstract String getEngineName();

    public abstract String getAdminBaseUrl();

    public abstract String getServerBaseUrl();

    public abstract boolean hasConnectionProperties();

    /** Whether the engine has settings at all. */
    public boolean exists() {
        return !(props instanceof Map<?, ?> map && map.isEmpty());
    }

    /** The settings {@code username} and {@code password}, or null. */
    public HttpCredentials getCredentials() {
        String username = props.getProperty("username");
        return username == null ? null : new HttpCredentials(username, props.getProperty("password"));
    }

    public String getCollectionName() {
        String name = factory().getExternalSearchProperty(getEngineName(), "collection");
        return name == null ? DEFAULT_COLLECTION_NAME : name;
    }

    public CollectionChangeResult setCollection(Context context, String name) throws AuthenticationException {
        return changeCollection(context, name);
    }

    /** Back to the default collection. */
    public CollectionChangeResult forgetCollection(Context context) throws AuthenticationException {
        return changeCollection(context, null);
    }

    private CollectionChangeResult changeCollection(Context context, String name) throws AuthenticationException {
        context.getSecurityManager().checkServerAdminX();
        String old = getCollectionName();
        factory().setExternalSearchProperty(getEngineName(), "collection", name);
        CollectionChangeResult ret = new CollectionChangeResult(old, getCollectionName());
        if (ret.changed()) factory().setExternalSearchProperty(getEngineName(), "collection_exists", null);
        return ret;
    }

    private static ServerConfiguration.SearchFactory factory() {
        return ServerConfiguration.getInstance().getSearchFactory();
    }

    public record CollectionChangeResult(String oldName, String newName) {
        public boolean changed() {
            return !oldName.equals(newName);
        }

        public String getNewName() {
            return newName;
        }
    }
}
