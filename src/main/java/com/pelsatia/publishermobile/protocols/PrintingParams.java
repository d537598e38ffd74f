/*
 * Bundles the inputs of one print task, which Printing.doInBackground reads. The constructor
 * copies the accounting header into the instance's own map. Later changes to the caller's map
 * therefore don't reach the task, and a null header becomes an empty map.
 */
package com.pelsatia.publishermobile.protocols;

import com.pelsatia.publishermobile.models.Document;
import com.pelsatia.publishermobile.models.Printer;

import java.util.HashMap;

public class PrintingParams {

	public Document document;
	public IPrintingListener printingListener;
	public Printer printer;
	public HashMap<String, String> accountingHeader = new HashMap<String, String>();
	public boolean withAccounting;

	public PrintingParams(Document document, IPrintingListener printingListener, 
			Printer printer, HashMap<String, String> accountingHeader, boolean withAccounting) {
		this.document = document;
		this.printingListener = printingListener;
		this.printer = printer;
		if(accountingHeader != null){
			this.accountingHeader.putAll(accountingHeader);
		}
		this.withAccounting = withAccounting;
	}

}
