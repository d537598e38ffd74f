/*
 * Called from Printing.onPostExecute with the task's result and its document.
 */
package com.pelsatia.publishermobile.protocols;

import com.pelsatia.publishermobile.models.Document;

public interface IPrintingListener {
    void onPrintFinish(boolean success, Document document);
}
