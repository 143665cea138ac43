// Jenkins stand-in: a section of the global configuration page, its own describable.
package jenkins.model;

import hudson.ExtensionList;
import hudson.model.Descriptor;

public abstract class GlobalConfiguration extends Descriptor<GlobalConfiguration> {

    public static ExtensionList<GlobalConfiguration> all() {
        return ExtensionList.lookup(GlobalConfiguration.class);
    }
}
