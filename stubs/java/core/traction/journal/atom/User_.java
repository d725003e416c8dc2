// Stand-in for the host server's user: a host user from the example's users file, or the visitor.
package core.traction.journal.atom;

import com.bralatix.sdk.User;

public class User_ extends User {
    public static final User_ VISITOR = new User_("visitor");

    public User_(String name) {
        super(0, name, name, false);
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
}
