// Jenkins stand-in: fails the build with its message and no stack trace.
package hudson;

import java.io.IOException;

public class AbortException extends IOException {

    public AbortException(String message) {
        super(message);
    }
}
