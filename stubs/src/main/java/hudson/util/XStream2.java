// Jenkins stand-in: the XStream that reads configurations, with aliases for renamed classes.
package hudson.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XStream2 extends XStream {

    private final Map<String, Class<?>> compatibilityAliases = new ConcurrentHashMap<>();

    public XStream2() {
        addPermission(AnyTypePermission.ANY);
        registerConverter(new Secret.ConverterImpl());
    }

    /** XML written under the old class name is read as the new class; writing is unchanged. */
    public void addCompatibilityAlias(String oldClassName, Class<?> newClass) {
        compatibilityAliases.put(oldClassName, newClass);
    }

    @Override
    protected MapperWrapper wrapMapper(MapperWrapper next) {
        return new MapperWrapper(next) {
            @Override
            public Class realClass(String elementName) {
                Class<?> alias = compatibilityAliases.get(elementName);
                return alias != null ? alias : super.realClass(elementName);
            }
        };
    }
}
