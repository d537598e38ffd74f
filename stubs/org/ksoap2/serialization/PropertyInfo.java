// Stand-in for the ksoap2 SOAP client library: one named, namespaced value of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {
    private String name;
    private String namespace;
    private Object value;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNamespace() { return namespace; }
    public void setNamespace(String namespace) { this.namespace = namespace; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
