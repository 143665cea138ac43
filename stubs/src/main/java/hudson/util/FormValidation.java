// Jenkins stand-in: the answer of a form field's check.
package hudson.util;

public class FormValidation {

    public enum Kind { OK, WARNING, ERROR }

    public final Kind kind;
    /**
     * Messages are kept unescaped here, where Jenkins HTML-escapes them.
     */
    private final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return ok(null);
    }

    public static FormValidation ok(String message) {
        return new FormValidation(Kind.OK, message);
    }

    public static FormValidation warning(String message) {
        return new FormValidation(Kind.WARNING, message);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    public String getMessage() {
        return message;
    }
}
