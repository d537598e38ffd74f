package com.pelsatia.publishermobile.accounting;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountFieldsParser {
  private List<AccountField> _accountingFields = new ArrayList<AccountField>();
  private String _insameFile, _inseparateFile, _accountingPrefix, _accountingHostName,
      _accountingXpath;

  /**
   * Creates a new instance of accounting fields parser
   * 
   * @param parser - parser that has the XML settings
   */
  public AccountFieldsParser(XMLParser parser) {
    Document doc = parser.getDomElement(); // getting DOM element
    
    // One try covers both sections: a missing attribute aborts the rest of both, leaving later
    // values null, while field parsing below still runs.
    try {
	    NodeList nl = doc.getElementsByTagName("submission");
	    if(nl.getLength() > 0) {
	      NodeList submission = nl.item(0).getChildNodes();
	      
	      for (int i = 0; i < submission.getLength(); i++) {
	        Node item = submission.item(i);
	        String nodeName = item.getNodeName();
	
	        // Names here match case-insensitively, unlike the case-sensitive field, caption and
	        // metadata names below.
	        if (nodeName != null && nodeName.equalsIgnoreCase("insamefile")) {
	          _insameFile = item.getAttributes().getNamedItem("supported").getTextContent();
	        } else if (nodeName != null && nodeName.equalsIgnoreCase("inseparatefile")) {
	          _inseparateFile = item.getAttributes().getNamedItem("supported").getTextContent();
	          
	          if(item.getFirstChild() != null) {
	            // Only the second child node is checked, so the prefix is found when exactly one
	            // whitespace text node precedes it; other layouts leave the prefix null.
	            Node sibling = item.getFirstChild().getNextSibling();
	            if(sibling != null && sibling.getNodeName().equalsIgnoreCase("accountprefix")) {
	              _accountingPrefix = sibling.getTextContent();
	            }
	          }
	        }
	      }
	    }
	
	    nl = doc.getElementsByTagName("ojt");
	    if(nl.getLength() > 0) {
	      NodeList ojt = nl.item(0).getChildNodes();
	
	      for (int i = 0; i < ojt.getLength(); i++) {
	        Node item = ojt.item(i);
	        String nodeName = item.getNodeName();
	
	        // With several setting elements, the last one wins.
	        if (nodeName != null && nodeName.equalsIgnoreCase("setting")) {
	          _accountingHostName = item.getAttributes().getNamedItem("name").getTextContent();
	          _accountingXpath = item.getAttributes().getNamedItem("xpath").getTextContent();
	        }
	      }
	    }
    } catch(Exception e) {
    	e.printStackTrace();
    }

    NodeList nl = doc.getElementsByTagName("fields");
    if (nl.getLength() > 0) {
      NodeList fields = nl.item(0).getChildNodes();

      for (int i = 0; i < fields.getLength(); i++) {
        // Each field has its own try, so a malformed field is logged and skipped while the others
        // still parse.
        try {
          Node item = fields.item(i);
          String nodeName = item.getNodeName();

          if (nodeName != null && nodeName.equals("field")) {
            // getting NamedNodeMap attribute of FIELD elements
            NamedNodeMap attributes = item.getAttributes();
            // The id attribute is mandatory; without it this throws and the field is skipped.
            String fieldId = attributes.getNamedItem("id").getTextContent();
            boolean isRequired = false;
            Node node = attributes.getNamedItem("required");
            if (node != null) {
              String value = node.getTextContent();
              // Only the exact value "always" makes the field required.
              if (value.equals("always")) {
                isRequired = true;
              }
            }

            // default field type is text
            AccountField.FieldType fieldType = AccountField.FieldType.TEXT;
            node = attributes.getNamedItem("type");
            if (node != null) {
              String value = node.getTextContent();
              // Unknown or differently cased type values fall back to TEXT.
              if (value.equals("enum")) {
                fieldType = AccountField.FieldType.ENUM;
              } else if (value.equals("password")) {
                fieldType = AccountField.FieldType.PASSWORD;
              }
            }

            String dependentOn = null;
            node = attributes.getNamedItem("dependsfield");
            if (node != null) {
              dependentOn = node.getTextContent();
            }

            // iterate through the field's child elements
            NodeList pairs = item.getChildNodes();
            Node metadata = null;
            String caption = null;
            for (int j = 0; j < pairs.getLength(); j++) {
              // getting caption/metadata of the field
              Node pair = pairs.item(j);
              String key = pair.getNodeName();

              if (key != null) {
                if (key.equals("caption")) {
                  caption = pair.getTextContent();
                } else if (key.equals("metadata")) {
                  metadata = pair;
                }
              }
            }

            AccountField parentField = null;
            // The parent must appear earlier in the document; a forward reference or an unknown id
            // leaves the parent null and the field independent.
            if (dependentOn != null && dependentOn.length() > 0) {
              // trying to find parent the field depends upon inside the list
              // of all fields
              for (AccountField f : _accountingFields) {
                if (f.getId().equals(dependentOn)) {
                  parentField = f;
                  break;
                }
              }
            }

            // The field is listed before its metadata loads, so if loading throws, the field stays
            // in the list with whatever children were added. A missing metadata element passes
            // null here.
            AccountField field = AccountingFieldFactory.newAccountingField(fieldType, fieldId, caption, isRequired, parentField);
            _accountingFields.add(field);
            field.loadFromMetadata(metadata);
          }
        } catch (Exception e) {
          String message = e.getMessage();
          // Some exceptions carry no message, and the log call needs a non-null message.
          if(message == null) {
            message = "No message from: " + e.getClass().getName();
          }
          
          // ignore error
          Log.w("could not parse accounting field", message);
        }
      }
    }
  }

  /**
   * Returns the "supported" attribute of the insamefile element
   * 
   * @return value telling if saving to the same file is supported
   */
  public String isInSameFile() {
    return _insameFile;
  }

  /**
   * Returns the "supported" attribute of the inseparatefile element
   * 
   * @return value telling if saving to a separate file is supported
   */
  public String isInSeparateFile() {
    return _inseparateFile;
  }

  /**
   * Returns the accounting prefix ... if exists
   * 
   * @return accounting prefix
   */
  public String getAccountPrefix() {
    return _accountingPrefix;
  }

  /**
   * Returns account host name.
   * 
   * @return account host name
   */
  public String getAccountHostname() {
    return _accountingHostName;
  }

  /**
   * Returns the path
   * 
   * @return path
   */
  public String getAccountXPath() {
    return _accountingXpath;
  }

  /**
   * Returns the list of accounting fields
   * 
   * @return list of accounting fields
   */
  public List<AccountField> getAccountFields() {
    // Returns the live list, not a copy.
    return _accountingFields;
  }
}
