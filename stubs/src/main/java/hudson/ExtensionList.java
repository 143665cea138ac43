// Jenkins stand-in: the extensions indexed under @Extension, each created once for the process.
package hudson;

import java.util.ArrayList;
import java.util.List;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

/**
 * Unlike Jenkins, which sorts extensions by ordinal, this keeps index order and creates every
 * extension once, whatever type is asked for.
 */
public class ExtensionList<T> extends ArrayList<T> {

    private static List<Object> all;

    public static synchronized <T> ExtensionList<T> lookup(Class<T> type) {
        if (all == null) {
            all = new ArrayList<>();
            for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
                try {
                    all.add(item.instance());
                } catch (InstantiationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ExtensionList<T> list = new ExtensionList<>();
        all.stream().filter(type::isInstance).map(type::cast).forEach(list::add);
        return list;
    }

    public <U extends T> U get(Class<U> type) {
        return stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
