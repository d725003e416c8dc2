// Stand-in for the host server's user: a host user from the example's users file, or the visitor.
package core.traction.journal.atom;

public class User_ {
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
}
