/*
 * Builds a password-type accounting field whose selectable children come from the code elements
 * inside the hashtable elements of its metadata node, each stored as a HASH child.
 */
package com.pelsatia.publishermobile.accounting;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountingFieldPassword extends AccountField {
  AccountingFieldPassword(String id, String caption, boolean required, AccountField dependsOn) {
    super(id, caption, required, dependsOn);
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.PASSWORD;
  }

  @Override
  void loadFromMetadata(Node metadata) {
    // retrieve the field type
    String fieldType = metadata.getAttributes().getNamedItem("type").getTextContent();
    // Metadata with any other type attribute leaves the child list empty, while null metadata or a
    // missing type attribute throws, which the fields parser catches and logs.
    if (fieldType != null && fieldType.equals("hashtable")) {
      // get all the hashtable elements of the given account field
      NodeList enumerations = metadata.getChildNodes();

      for (int i = 0; i < enumerations.getLength(); i++) {
        Node enumeration = enumerations.item(i);
        String enumName = enumeration.getNodeName();

        if (enumName != null && enumName.equals("hashtable")) {
          // hashtable is found...
          // now collect all the code nodes in it
          NodeList values = enumeration.getChildNodes();

          for (int j = 0; j < values.getLength(); j++) {
            Node value = values.item(j);
            String valueName = value.getNodeName();

            // if code found
            if (valueName != null && valueName.equals("code")) {
              String id = value.getAttributes().getNamedItem("id").getTextContent();
              // The caption is the whole text content of the code element.
              String caption = value.getTextContent();

              FieldChild child = new FieldChild();
              child.caption = caption;
              // dependsOn is set to the child's own id, so getParentDependentChildren keeps this
              // child only when the parent's selected id equals this id.
              child.dependsOn = id;
              child.id = id;
              child.type = ChildType.HASH;

              AddChild(child);
            }
          }
        }
      }
    }
  }
}
