// Jenkins stand-in: a permission that a user holds or not.
package hudson.security;

public final class Permission {

    public final String name;

    public Permission(String name) {
        this.name = name;
    }
}
