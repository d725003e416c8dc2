// Stand-in for the host server's SDK: a user of the journal (from the example's journal data).
package com.bralatix.sdk;

import com.bralatix.sdk.util.SnippetSize;

public class User {
    private final int id;
    private final String name;
    private final String displayName;
    final boolean serverAdmin;

    public User(int id, String name, String displayName, boolean serverAdmin) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.serverAdmin = serverAdmin;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Preferences getUserPreferences(Context context) {
        return new Preferences();
    }

    /** The user's preferences: the stand-in's users keep the defaults. */
    public static final class Preferences {
        public SnippetSize getSnippetSize() {
            return SnippetSize.MEDIUM;
        }
    }

    /** True for a user with an account of its own (not the visitor). */
    public boolean isNamedAccount() {
        return true;
    }

    public boolean isValid() {
        return true;
    }

    /** Users are the same user when their names are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof User u && u.name.equals(name) && u.isNamedAccount() == isNamedAccount();
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
