// Stand-in for the host server's user: a host user from the example's users file, or the visitor.
package core.traction.journal.atom;

import com.bralatix.sdk.User;

public class User_ implements User {
    public static final User_ VISITOR = new User_("visitor");

    private final String name;

    public User_(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isVisitor() {
        return this == VISITOR;
    }

    @Override
    public boolean isNamedAccount() {
        return !isVisitor();
    }

    @Override
    public boolean isValid() {
        return !isVisitor();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User_ u && u.name.equals(name) && u.isVisitor() == isVisitor();
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
