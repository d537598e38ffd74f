/*
 * Callback that receives the current list of accounting fields after they change.
 */
package com.pelsatia.publishermobile.accounting;

import java.util.List;

public interface AccountingFieldsListener {
  
  void onFieldsChanged(List<AccountField> accountingFields); 
}
