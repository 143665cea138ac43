// Jenkins stand-in: the options of a drop-down field.
package hudson.util;

import java.util.ArrayList;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {

    /**
     * Returns nothing, unlike Jenkins, which returns the model.
     */
    public void add(String name, String value) {
        add(new Option(name, value));
    }

    public static class Option {
        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
