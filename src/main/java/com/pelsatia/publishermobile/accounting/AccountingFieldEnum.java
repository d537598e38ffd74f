package com.pelsatia.publishermobile.accounting;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountingFieldEnum extends AccountField {

  AccountingFieldEnum(String id, String caption, boolean required, AccountField dependsOn) {
    super(id, caption, required, dependsOn);
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.ENUM;
  }

  @Override
  void loadFromMetadata(Node metadata) {
    // retrieve the field type
    String fieldType = metadata.getAttributes().getNamedItem("type").getTextContent();
    // Only metadata of type "enum" loads options; any other type leaves the list empty.
    if (fieldType != null && fieldType.equals("enum")) {
      // get all the enumeration fields of the given account field
      NodeList enumerations = metadata.getChildNodes();

      // for each of the sub-category collect all
      for (int i = 0; i < enumerations.getLength(); i++) {
        // retrieve the sub-category
        Node enumeration = enumerations.item(i);
        // get the name of the sub-category
        String enumName = enumeration.getNodeName();

        if (enumName != null && enumName.equals("enumeration")) {
          String dependsvalue = null;
          // The dependsvalue of an enumeration applies to every enumvalue inside it, tying those
          // options to one parent selection.
          Node node = enumeration.getAttributes().getNamedItem("dependsvalue");
          if (node != null) {
            dependsvalue = node.getTextContent();
          }
          // enumaration is found...
          // now collect all the enum value notes in it
          NodeList values = enumeration.getChildNodes();

          for (int j = 0; j < values.getLength(); j++) {
            Node value = values.item(j);
            String valueName = value.getNodeName();

            // if enum value found
            if (valueName != null && valueName.equals("enumvalue")) {
              // Each enumvalue needs an id attribute, or this throws.
              String id = value.getAttributes().getNamedItem("id").getTextContent();
              String caption = null;

              NodeList captions = value.getChildNodes();
              for (int k = 0; k < captions.getLength(); k++) {
                Node captionnode = captions.item(k);
                String captionname = captionnode.getNodeName();

                // The first caption element wins; without one, the caption stays null.
                if (captionname != null && captionname.equals("caption")) {
                  caption = captionnode.getTextContent();
                  break;
                }
              }

              FieldChild fieldChild = new FieldChild();
              fieldChild.caption = caption;
              fieldChild.dependsOn = dependsvalue;
              fieldChild.id = id;
              fieldChild.type = ChildType.ENUM;
              // save the child
              AddChild(fieldChild);
            }
          }
        }
      }
    }
  }
}
