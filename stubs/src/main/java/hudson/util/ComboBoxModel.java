// Jenkins stand-in: the suggested values of a combo box field.
package hudson.util;

import java.util.ArrayList;

public class ComboBoxModel extends ArrayList<String> {
}
