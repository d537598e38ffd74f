/*
 * Maps a parsed field type to the matching AccountField subclass, passing the id, caption,
 * required flag and parent field through unchanged.
 */
package com.pelsatia.publishermobile.accounting;

public class AccountingFieldFactory {

  public static AccountField newAccountingField(AccountField.FieldType fieldType, String fieldId, String caption, boolean isRequired, AccountField dependsOnField) {

    switch (fieldType) {
      case ENUM:
        return new AccountingFieldEnum(fieldId, caption, isRequired, dependsOnField);

      case PASSWORD:
        return new AccountingFieldPassword(fieldId, caption, isRequired, dependsOnField);

      case TEXT:
        return new AccountingFieldText(fieldId, caption, isRequired, dependsOnField);

      default:
    }

    // Reached only if a FieldType value outside the three cases above is passed.
    return null;
  }
}
