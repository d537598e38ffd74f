/*
 * Plain text accounting field: it reports the TEXT type and ignores its metadata, so its list of
 * children stays empty.
 */
package com.pelsatia.publishermobile.accounting;

import org.w3c.dom.Node;

public class AccountingFieldText extends AccountField {

  AccountingFieldText(String id, String caption, boolean required, AccountField dependsOn) {
    super(id, caption, required, dependsOn);
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.TEXT;
  }

  @Override
  void loadFromMetadata( Node metadata ) { }
}
