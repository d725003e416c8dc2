// Stand-in for the host server's SDK: a file attached to an entry.
package com.bralatix.sdk;

import java.util.Date;

public class Attachment extends File {
    private final TractionId entry;

    public Attachment(int id, Project project, User author, Date created, String path, String mimetype, String description, java.io.File data, TractionId entry) {
        super(id, project, author, created, path, mimetype, description, data);
        this.entry = entry;
    }

    /** The entry the file is attached to. */
    public TractionId getEntry() {
        return entry;
    }
}
