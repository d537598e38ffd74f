/*
 * Declares an empty class with no members or behaviour.
 */
package com.pelsatia.publishermobile.helpers;

public class PDFProvider {
}
