/*
 * Base of the print protocols: an AsyncTask that takes one PrintingParams and copies its document,
 * printer, listener and accounting settings into fields. It then calls the subclass's print on a
 * background thread while both document and printer are locked. Subclasses point _outputStream at
 * their transport and call writeOjtToStreamSameFile. That method writes a begin marker, a text
 * ticket, the document's raw bytes and an end marker. A static lock lets only one task of any
 * subclass print at a time; print reports failure by clearing _success, which onPostExecute passes
 * to the listener.
 */
package com.pelsatia.publishermobile.protocols;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.pelsatia.publishermobile.models.Document;
import com.pelsatia.publishermobile.models.Feeder;
import com.pelsatia.publishermobile.models.Printer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public abstract class Printing extends AsyncTask<PrintingParams, Void, Document>{
	
	/**
	 * Because the lock is static, it is shared by every instance of every subclass, so jobs over
	 * different transports never overlap.
	 */
	private static Object _printSync = new Object ();

	/**
	 * Each subclass sets this before writing; the base class neither opens nor closes it.
	 */
	OutputStream _outputStream;
	String printerAddress = "";

	private IPrintingListener _printingListener;
	String _jobName;
	
	String filePath = "";
	String fileDirectory = "";
	protected Printer _printer;
	/**
	 * Reset to true at the start of each task; every failure path sets it to false.
	 */
	boolean _success;
	boolean withAccounting;
	
	private HashMap<String, String> _accountingHeader;
	
	@Override
	protected Document doInBackground(PrintingParams... params) {
		synchronized (_printSync) {
			
			_success = true;
			// Only the first PrintingParams is used; any others are ignored.
			Document document = params[0].document;
			_printingListener = params[0].printingListener;
			_printer = params[0].printer;
			printerAddress = _printer.getAddress();
			
			filePath = document.getPrintingPath();
			fileDirectory = document.getAbsoluteFileParent();
			
			_accountingHeader = params[0].accountingHeader;
			
			// A document named plan.pdf, for example, gives "Printjob from Android - plan.pdf";
			// createInSeparateFileAccountTicket may add a prefix later.
			_jobName = JobHeader + document.getName();
			
			withAccounting = params[0].withAccounting;
			
			// Exceptions that escape print are caught here, and the finally block releases both
			// locks even when print throws.
			try {
				document.lockForPrinting();
				_printer.lockForPrinting();
				print();
			} catch (Exception e) {
				Log.e("DVA:", "could not send job to printer" + e.getMessage());
				_success = false;
			} finally {
				_printer.unlockFromPrinting();
				document.unlockFromPrinting();
			}
			return document;
		}
	}

	@Override
	protected void onPostExecute(Document document) {
		// onPostExecute runs on the UI thread with the document returned from doInBackground.
		if (_printingListener != null)
			_printingListener.onPrintFinish(_success, document);
	}

	abstract void print();

	/**
	 * isAscii chooses the encoding of the ticket text only; the markers use the default charset
	 * and the document bytes are copied unchanged.
	 */
	protected void writeOjtToStreamSameFile(boolean isAscii) throws IOException {

		StringBuilder sb = new StringBuilder();
		_outputStream.write("*OceJobBegin\n".getBytes());
		createDataTicket(sb);
		if(isAscii){
			_outputStream.write(sb.toString().getBytes());
		}else{
			_outputStream.write(sb.toString().getBytes("UTF-16"));
		}

		_outputStream.write("*OceJobData\n\n".getBytes());
		writeFileBytesToStream(filePath);

		_outputStream.write("*OceJobEnd\n\n".getBytes());
		_outputStream.flush();
	}

	private void writeFileBytesToStream(String filePath) throws IOException {
		File file = new File(filePath);
		// Copies the file in 16 KiB chunks until read returns -1; closing the buffered stream also
		// closes the file stream, even if a write fails.
		byte[] buffer = new byte[16384];
		InputStream filestream = new FileInputStream(file);
		BufferedInputStream finput = new BufferedInputStream(filestream);
		try {
			for (int j = finput.read(buffer, 0, buffer.length); j != -1; j = finput.read(buffer, 0, buffer.length))
				_outputStream.write(buffer, 0, j);
		} finally {
			finput.close();
		}
	}

	private void createDataTicket(StringBuilder sb) {
		int scaling = _printer.getSettings().getScaling();
		int selectedFeeder = _printer.getSettings().getSelectedFeeder();
		int copies = _printer.getSettings().getCopies();
		boolean isFolding = _printer.getSettings().isFolding();

		// Feeders 1 to getFeederCount map to rolls, so feeder 2 of 3 gives "MediaSource roll 2"; 0
		// or any value out of range gives auto.
		String selectedFeederStr = selectedFeeder > 0 && selectedFeeder <= _printer.getFeederCount() ? "MediaSource roll " + (selectedFeeder) : "MediaSource auto";
		// A tray feeder overrides the roll or auto choice.
		if (_printer.getSettings().getFeeder(selectedFeeder).getType() == Feeder.FeederType.Tray)
			selectedFeederStr = "MediaSource tray 1";

		String scalingStr = "";
		// Any scaling value other than 0 or 1 leaves scalingStr empty, so the output block gets a
		// line holding only indentation.
		switch (scaling) {
		case 0:
			scalingStr = "Zoom 100 100";
			break;
		case 1:
			scalingStr = "Adjustzoom tofit";
			break;
		}

		String foldingStr = isFolding ? "Fold on" : "Fold off";

		sb.append(String.format("BeginTicket %d.%d\n\n", 2, 2));
		sb.append(String.format("  UserName \"%s\"\n", android.os.Build.MODEL));
		sb.append(String.format("  JobName \"%s\"\n", _jobName));
		// Account lines, and the collate and id lines below, are written only in same-file mode
		// with a non-empty header and withAccounting set.
		if(Printer.getCurrentAccountingController() != null && Printer.getCurrentAccountingController().isInSameFile() == true){
			if (_accountingHeader != null && _accountingHeader.size() > 0 && withAccounting) {
				appendAccountForInSameFile(sb);
			}
		}
		sb.append(String.format("  JobCopies %d\n", copies));
		
		if(Printer.getCurrentAccountingController() != null && Printer.getCurrentAccountingController().isInSameFile() == true){
			if (_accountingHeader != null && _accountingHeader.size() > 0 && withAccounting) {
				sb.append("  JobCollate on\n");
				sb.append("  AccountId 0\n");
				sb.append("  UserId 0\n");
			}
		}
		
		sb.append(String.format("  BeginBlock 1\n"));
		sb.append(String.format("    InputSegment 1\n"));
		sb.append(String.format("    Emulation auto\n"));
		sb.append(String.format("  EndBlock\n\n\n"));
		
		sb.append(String.format("  BeginOutput\n"));
		sb.append(String.format("    IncludeBlock 1\n"));
		sb.append(String.format("    Adjustrotate mediasaving\n"));
		sb.append(String.format("    %s\n", selectedFeederStr));
		sb.append(String.format("    %s\n", scalingStr));
		sb.append(String.format("    %s\n", foldingStr));
		sb.append(String.format("  EndOutput\n\n"));
		sb.append(String.format("EndTicket\n\n"));

	}
	
	/**
	 * Entries whose value is blank after trimming are skipped; other values are written untrimmed,
	 * in HashMap order, which is unspecified.
	 */
	private void appendAccountForInSameFile(StringBuilder sb){
		sb.append("AccountInformation\n");
		Iterator<String> iterator = _accountingHeader.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			if(TextUtils.isEmpty(_accountingHeader.get(key).trim())){
				continue;
			}
			sb.append("+ accountKey " + key + " accountValue \""+_accountingHeader.get(key)+"\"\n");
		}
		sb.append("\n");
	}
	
	/**
	 * Needs a current accounting controller, since its XPath, hostname and prefix are read without
	 * a null check. The XPath becomes nested start and end tags around one line for each non-blank
	 * header entry.
	 */
	protected void createInSeparateFileAccountTicket(StringBuilder sb){
		
		String xpath = Printer.getCurrentAccountingController().getAccountXPath();
		String hostname = Printer.getCurrentAccountingController().getAccountingHostname();
		
		String prefix = Printer.getCurrentAccountingController().getAccountPrefix();
		
		String[] parts = xpath.split("/");
		
		String startElements = "";
		String endElements = "";
		
		// For "/a/b/", the empty pieces are skipped, giving startElements "<a><b>" and endElements
		// "</b></a>".
		for(String part : parts){
			if(part.trim().length() > 0){
				startElements += "<" + part + ">";
				endElements = "</" + part + ">" + endElements ;
			}
		}
		
		sb.append(String.format("BeginTicket %d.%d\n\n", 2, 2));
		sb.append(hostname);
		sb.append(" \"");
		sb.append(startElements);
		sb.append("\"\n");
		
		if (_accountingHeader != null && _accountingHeader.size() > 0 && withAccounting) {

			Iterator<String> iterator = _accountingHeader.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (TextUtils.isEmpty(_accountingHeader.get(key).trim())) {
					continue;
				}
				sb.append("+ \"");
				sb.append("<");
				sb.append(key);
				sb.append(">");
				sb.append(_accountingHeader.get(key));
				sb.append("</");
				sb.append(key);
				sb.append(">");
				sb.append("\"\n");
			}
		}
		
		
		sb.append("+ \"");
		sb.append(endElements);
		sb.append("\"\n\n");
		
		sb.append("JobType Interactive\n\n");
		
		// The field itself is changed, so every later use of _jobName in this task sees the
		// prefixed name.
		_jobName = prefix +" "+ _jobName;
		
		sb.append(String.format("JobName \"%s\"\n", _jobName));
		sb.append(String.format("  BeginBlock Input\n"));
		sb.append(String.format("    InputType segment\n"));
		sb.append(String.format("    InputSegment 1\n"));
		sb.append(String.format("    InputEmulation ASCII\n"));
		sb.append(String.format("  EndBlock\n\n"));
		
		sb.append(String.format("  BeginOutput\n"));
		sb.append(String.format("    IncludeBlock Input\n"));
		sb.append(String.format("  EndOutput\n\n"));
		
		sb.append(String.format("EndTicket\n\n"));
	}
	
	
	/**
	 * Prepended to every document name to form _jobName.
	 */
	public static String JobHeader = "Printjob from Android - ";

}
