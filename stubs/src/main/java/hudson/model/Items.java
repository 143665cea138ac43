// Jenkins stand-in: holds the XStream that reads and writes jobs' configurations.
package hudson.model;

import hudson.util.XStream2;

public final class Items {

    public static final XStream2 XSTREAM2 = new XStream2();

    private Items() {
    }
}
