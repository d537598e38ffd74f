/*
 * Sends jobs by the LPR protocol on TCP port 515. After connecting, it sends a receive-job command
 * for queue TDS, a control file naming host, user, data file and job, and a data-file command. The
 * printer must acknowledge each of these with a zero byte. The ticket and document are then
 * streamed, output is shut down to end the data, and a final acknowledgement confirms the job.
 * When the accounting controller is in separate-file mode, a second connection sends a job that
 * holds only the accounting ticket. Any failure clears _success.
 */
package com.pelsatia.publishermobile.protocols;

import android.util.Log;

import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Printer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public class LprPrinting extends Printing {

	/**
	 * Signals that the printer refused a step; the message names the command or stage, and print
	 * logs it.
	 */
	public class LprException extends Exception {
		private static final long serialVersionUID = 6100616977367920551L;

		public LprException(String message) {
			super(message);
		}

	}

	/**
	 * The current connection; ack and sendCommand assume it is non-null.
	 */
	private Socket _socket;

	/**
	 * _socket is cleared first, so a connect that throws leaves it null instead of pointing at an
	 * earlier connection; the exception goes up to print.
	 */
	private void connectLprSocket(String printerAddress) throws IOException {
		_socket = null;
		InetSocketAddress oceAddress = new InetSocketAddress(printerAddress, 515);
		Socket lprSocket = new Socket();
		lprSocket.connect(oceAddress);
		lprSocket.setTcpNoDelay(false);
		if (lprSocket.isConnected()) {
			_socket = lprSocket;
		}

	}

	/**
	 * One zero byte means the printer accepted the last command; any other byte, a closed
	 * connection or a read error counts as refusal.
	 */
	private boolean ack() {
		byte[] ack = new byte[1];
		try {
			// read blocks until the printer sends a byte; it returns -1 if the printer has closed
			// the connection.
			if (_socket.getInputStream().read(ack) < 0) {
				Log.i("lpr ack", "connection closed");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if (ack[0] == 0x00) {
			Log.i("lpr ack", "ok");
			return true;
		} else {
			Log.i("lpr ack", "not ok");
			return false;
		}
	}

	private void sendCommand(String command) throws IOException, LprException {

		// Each command waits for exactly one acknowledgement byte before the next one may be
		// written.
		_socket.getOutputStream().write(command.getBytes(Charset.forName("UTF-8")));
		Log.i("lpr command", command);
		if (!ack()) {
			throw new LprException(command);
		}
	}

	private void sendStartCommand() throws IOException, LprException {
		// Byte 2 followed by the queue name and a newline opens a job for queue TDS.
		sendCommand(((char) 2) + "TDS\n");
	}

	private void sendConfigCommand() throws IOException, LprException {
		String hostName = android.os.Build.MODEL;

		String jobId = _jobName;

		String className = "PMobile_Android_Submitter";

		String dataFileName = "dfA" + "000" + hostName;

		// Control-file lines: H host, P user, f the file to print, U the file to remove, N the job
		// name.
		String commandString = "H" + hostName + "\n";
		commandString += "P" + className + "\n";
		commandString += "f" + dataFileName + "\n";
		commandString += "U" + dataFileName + "\n";
		commandString += "N" + jobId + "\n";
		// The announced count is the UTF-8 byte length of commandString, so commandString must be
		// complete before this call and sent unchanged right after it.
		sendCommand(String.format("%c%d cfA%s%s%c%c", (char) 2, commandString.getBytes(Charset.forName("UTF-8")).length, "000", hostName, '\n',
				(char) 0x00));
		// For a model of Pixel and a one-character job name, the control file is 7+27+13+13+3 = 63
		// bytes. The command before it is therefore byte 2, "63 cfA000Pixel", a newline and a zero
		// byte.
		sendCommand(commandString);
	}

	private void sendDataCommand(int dataFileSize) throws IOException, LprException {

		String hostName = android.os.Build.MODEL;
		String dataFileName = "dfA" + "000" + hostName;

		// This is the data-file command with byte 3, the size and the data file name that the
		// control file refers to.
		String commandString = String.format("%c%d %s%c", (char) 3, dataFileSize, dataFileName, '\n');
		sendCommand(commandString);
	}

	private void sendHeader() throws IOException, LprException {

		sendStartCommand();
		sendConfigCommand();
		// The data command announces zero bytes; shutting down output in print marks where the
		// data ends.
		sendDataCommand(0);
	}
	@Override
	void print() {
		boolean isWave = ResHelper.isWave(Printer.selectedPrinter().getModel());
		try {

			// The single-job path is used when there is no accounting controller, when accounting
			// is in same-file mode, or when accounting is off. Any accounting then sits inside the
			// ticket built by createDataTicket.
			if(Printer.getCurrentAccountingController() == null
					|| Printer.getCurrentAccountingController().isInSameFile() == true || withAccounting == false){
				connectLprSocket(printerAddress);
				if (_socket != null) {
					sendHeader();
					_outputStream = _socket.getOutputStream();
					writeOjtToStreamSameFile(!isWave);
					// This half-close lets the printer see the end of the data while the input
					// stays open for the final acknowledgement.
					_socket.shutdownOutput();
					if (ack() == false) {
						throw new LprException("job transmission failed");
					}
					Log.i("LprPrinting", "job sent successfuly");
				}
			}else if(Printer.getCurrentAccountingController().isInSeparateFile()){
				
				// The first connection sends the document exactly as the single-job path does. It
				// is closed explicitly because the next connectLprSocket replaces _socket.
				connectLprSocket(printerAddress);
				if (_socket != null) {
					sendHeader();
					_outputStream = _socket.getOutputStream();
					writeOjtToStreamSameFile(!isWave);
					_socket.shutdownOutput();
					if (ack() == false) {
						throw new LprException("job transmission failed");
					}
					Log.i("LprPrinting", "job sent successfuly");
					_socket.close();
				}
				
				// The second job carries only the accounting ticket and an empty data section.
				connectLprSocket(printerAddress);
				if (_socket != null) {
					sendHeader();
					_outputStream = _socket.getOutputStream();
					StringBuilder sb = new StringBuilder();
					if(!isWave){
						// These markers are wrapped in %! unlike those of
						// writeOjtToStreamSameFile, and Wave printers receive them in UTF-16.
						_outputStream.write("%!*OceJobBegin%!\n".getBytes());
					}else{
						_outputStream.write("%!*OceJobBegin%!\n".getBytes("UTF-16"));
					}
					// sendHeader has already sent the N line with the unprefixed job name; this
					// call adds the prefix to _jobName only for the ticket.
					createInSeparateFileAccountTicket(sb);
					// Wave printers get the whole accounting job in UTF-16, markers and ticket alike.
					_outputStream.write(isWave ? sb.toString().getBytes("UTF-16") : sb.toString().getBytes());
					if(!isWave){
						_outputStream.write("%!*OceJobData%!\n\n".getBytes());
						_outputStream.write("%!*OceJobEnd%!\n\n".getBytes());
					}else{
						_outputStream.write("%!*OceJobData%!\n\n".getBytes("UTF-16"));
						_outputStream.write("%!*OceJobEnd%!\n\n".getBytes("UTF-16"));
					}
					_outputStream.flush();
					
					_socket.shutdownOutput();
					if (ack() == false) {
						throw new LprException("accounting transmission failed");
					}
					Log.i("LprPrinting", "accounting sent successfuly");
					_socket.close();
				}
			}
		} catch (LprException e) {
			_success = false;
			Log.e("LprPrinting", e.getMessage());
		} catch (Exception e) {
			// Other exceptions, such as a failed connect or write, clear _success without logging.
			_success = false;
		} finally {
			// Closes the last socket even after a failure; closing a socket that is already closed
			// has no effect.
			try {
				if (_socket != null) {
					_socket.close();
				}
			} catch (IOException ex) {
				Log.e("LprPrinting", ex.getMessage());
			}
		}
	}
}
