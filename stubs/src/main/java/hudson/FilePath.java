// Jenkins stand-in: a build's workspace.
package hudson;

import java.io.File;

public class FilePath {

    private final File file;

    public FilePath(File file) {
        this.file = file;
    }
}
