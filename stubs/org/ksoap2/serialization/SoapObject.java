// Stand-in for the ksoap2 SOAP client library: an element with child elements (its properties, in
// document order) and attributes; used both for requests and for parsed answers.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapObject {
    private final String namespace;
    private final String name;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();
    final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() { return namespace; }
    public String getName() { return name; }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public Object getProperty(String name) {
        for (PropertyInfo property : properties) {
            if (name.equals(property.getName())) {
                return property.getValue();
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public String getPropertyAsString(int index) {
        return String.valueOf(getProperty(index));
    }

    public String getPropertyAsString(String name) {
        return String.valueOf(getProperty(name));
    }

    public Object getPrimitiveProperty(String name) {
        Object value = getProperty(name);
        return value instanceof SoapObject ? "" : value;
    }

    public Object getAttribute(String name) {
        if (!attributes.containsKey(name)) {
            throw new RuntimeException("illegal attribute: " + name);
        }
        return attributes.get(name);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (PropertyInfo property : properties) {
            text.append(property.getName()).append('=').append(property.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
