// Jenkins stand-in: starts processes for a build; the plugin starts none.
package hudson;

public class Launcher {
}
