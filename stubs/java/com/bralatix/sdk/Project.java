// Stand-in for the host server's SDK: a project (space) of the journal.
package com.bralatix.sdk;

public record Project(int id, String name) {
    public int getId() {
        return id;
    }
}
