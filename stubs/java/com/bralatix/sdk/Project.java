// Stand-in for the host server's SDK: a project (a journal space).
package com.bralatix.sdk;

public class Project {
    private final String name;

    public Project(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
