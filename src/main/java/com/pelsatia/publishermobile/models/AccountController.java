/*
 * Downloads a printer's accounting field definitions over HTTP, parses them, and holds the fields
 * and the user's choices among them. run() does the download, meant to execute as a Runnable: it
 * fetches the XML and skips all parsing when the content's MD5 matches the last parsed one.
 * Otherwise it refreshes the cached settings and registers this controller in the static
 * per-printer map. Each run ends by calling the printer's notifyTaskStopped, and it passes the
 * fields to the single listener unless the content was unchanged. selectChild reports cascaded
 * selection changes to the same listener. run, selectChild and the listener methods synchronize on
 * the instance, so a download and a selection never interleave.
 */
package com.pelsatia.publishermobile.models;

import android.util.Log;

import com.pelsatia.publishermobile.accounting.AccountField;
import com.pelsatia.publishermobile.accounting.AccountFieldsParser;
import com.pelsatia.publishermobile.accounting.AccountingFieldsListener;
import com.pelsatia.publishermobile.accounting.XMLParser;
import com.pelsatia.publishermobile.helpers.ResHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class used in accounting process: downloading accounting XML and parse it using
 * {@linkplain XMLParser} and {@linkplain AccountFieldsParser}.
 */
public class AccountController implements Runnable {
    /**
     * Static registry keyed by printer address. run() stores this controller here after a changed
     * download, replacing an entry only when it is not equal to this one (equal means the same
     * fields URL and the same document hash).
     */
    public static HashMap<String, AccountController> accountingControllerMap = new HashMap<>();
    public HashMap<String, String> accountValues = new HashMap<String, String>();
    public HashMap<String, Integer> selectedValues = new HashMap<String, Integer>();

    /**
     * Only one listener is kept, and setting another replaces it; run() and selectChild call it
     * while holding the instance monitor.
     */
    private AccountingFieldsListener _onFieldsChangedListener = null;
    /**
     * Null until the first successful parse; getAcountingFields and selectChild both handle the
     * null case.
     */
    private List<AccountField> _accountingFields;
    private String _accountAddress;
    /**
     * Set by run() when the parser's same-file flag reads "true" or "embedded", ignoring case.
     */
    private boolean _insameFile;
    private boolean _inseparateFile;
    private Printer _printer;
    private String _accountHostName;
    private String _accountXpath;
    /**
     * MD5 of the last parsed XML content; run() compares new downloads against it, and equals and
     * hashCode include it.
     */
    private String _xmlDocumentHash = "";
    /**
     * Recursion depth of selectChild. Only the outermost call, at depth 0, creates _updatedFields
     * and sends the notification.
     */
    private int _selectCalls = 0;
    private List<AccountField> _updatedFields;
    private String _accountPrefix;

    public AccountController(Printer printer) {
        _printer = printer;
        // The fields URL is the printer address placed between the http scheme and the fixed
        // servlet path. Fields stay null until run() parses a download.
        _accountAddress = "http://" + printer.getAddress() + "/servlet/ALDownloadFields";
        _accountingFields = null;
    }

    /**
     * Returns the response body stream only for status 200; any other status, or any exception,
     * gives null, and exceptions are logged. The no-cache header asks for a fresh copy, so changed
     * definitions are seen.
     */
    private static InputStream getInputStream(String urlString) {
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            HttpUriRequest request = new HttpGet(url.toString());
            request.setHeader("Cache-Control", "no-cache");
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            }

        } catch (Exception e) {
            Log.e("error ar accounting http request", e.getMessage());
        }
        return is;
    }

    /**
     * Check if the hash of the given PIN code is equal to the given hash
     *
     * @param pin     - PIN code to be hashed
     * @param hash    - expected hash
     * @return true if the hashes are equal, false otherwise
     */
    public static boolean checkPinHash(String pin, String hash) {
        // A null or empty pin or hash counts as a mismatch, and no hashing is done.
        if (pin == null || hash == null || pin.length() < 1 || hash.length() < 1) {
            return false;
        }
        String hashedPin = ResHelper.getAccountingPinHash(pin);
        // The computed hash must match the stored string exactly, including case.
        return hashedPin.equals(hash);
    }

    @Override
    public void run() {
        synchronized (this) {
            try {
                InputStream is = getInputStream(_accountAddress);
                XMLParser xml = new XMLParser(is);
                // If this hash equals the previous parse, run() tells the printer it stopped and
                // returns without calling the listener, so unchanged definitions cause no update.
                String hash = ResHelper.getMD5Hash(xml.getXmlContent());
                if (_xmlDocumentHash.equals(hash)) {
                    _printer.notifyTaskStopped();
                    return;
                }

                AccountFieldsParser accountFieldsParser = new AccountFieldsParser(xml);
                _accountingFields = accountFieldsParser.getAccountFields();
                _accountPrefix = accountFieldsParser.getAccountPrefix();
                _insameFile = accountFieldsParser.isInSameFile().equalsIgnoreCase("true")
                        || accountFieldsParser.isInSameFile().equalsIgnoreCase("embedded");
                _inseparateFile = accountFieldsParser.isInSeparateFile().equalsIgnoreCase("true");
                _accountHostName = accountFieldsParser.getAccountHostname();
                _accountXpath = accountFieldsParser.getAccountXPath();
                // The hash is recorded only after every parser value has been read. If parsing
                // throws earlier, the old hash stays and the next run parses again.
                _xmlDocumentHash = hash;

                if (!accountingControllerMap.containsKey(_printer.getAddress())
                        || !accountingControllerMap.get(_printer.getAddress()).equals(this)) {
                    accountingControllerMap.put(_printer.getAddress(), this);
                }

                // Runs after the map update, so the printer-side check sees this controller.
                Printer.checkCurrentController();
            } catch (Exception e) {
                // After any exception, run() falls through: the printer is still notified and the
                // listener gets whatever _accountingFields held before, which is null or the
                // previous list.
                Log.e("AccountController", "Error at parsing XML");
            }

            _printer.notifyTaskStopped();

            notifyPropertiesChanged(_accountingFields);
        }
    }

    public void setOnPropertiesChangedListener(AccountingFieldsListener listener) {
        synchronized (this) {
            _onFieldsChangedListener = listener;
        }
    }

    protected void notifyPropertiesChanged(List<AccountField> fields) {
        synchronized (this) {
            if (_onFieldsChangedListener != null) {
                _onFieldsChangedListener.onFieldsChanged(fields);
            }
        }
    }

    /**
     * Get list of accounting fields.
     * If specified id exists, the function will return a filtered field list.
     * If id parameter is null or empty then all fields will be returned.
     *
     * @param id - id passed to filter fields
     * @return filtered list of accounting fields
     */
    public List<AccountField> getAcountingFields(String id) {
        // For a null or empty id this returns the controller's own list, not a copy, so changing
        // it changes the controller's fields.
        if (id == null || id.equalsIgnoreCase("")) {
            return _accountingFields;
        }
        List<AccountField> fields = new ArrayList<>();
        // Before any fields were read, no field matches.
        if (_accountingFields == null) return fields;
        for (AccountField field : _accountingFields) {
            // Ids match ignoring case, and several fields may share one id, so the result can have
            // more than one entry.
            if (field.getId().equalsIgnoreCase(id)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Select child value for the passed field and clear all selected child on all childes of the
     * field.
     *
     * @param field    - field to update (select the only one child from field choices)
     * @param newChild - new child of the field
     */
    public void selectChild(AccountField field, AccountField.FieldChild newChild) {
        synchronized (this) {
            // With no fields loaded nothing is selected and no notification is sent.
            if (_accountingFields == null) {
                return;
            }
            if (_selectCalls == 0) {
                _updatedFields = new ArrayList<>();
            }
            ++_selectCalls;
            field.setSelectedChild(newChild);
            for (AccountField child : _accountingFields) {
                // Every field whose parent is the given field is collected and cleared
                // recursively, so a whole subtree resets. Example: with A over B over C,
                // selectChild(A, x) sets A, adds B, clears B (which adds C) and clears C. The list
                // [B, C] is sent once, and A itself is not in it. The monitor is reentrant, so the
                // recursion does not block.
                if (field == child.parent()) {
                    _updatedFields.add(child);
                    selectChild(child, null);
                }
            }
            --_selectCalls;
            if (_selectCalls == 0) {
                notifyPropertiesChanged(_updatedFields);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two controllers are equal when both the fields URL and the parsed document hash match;
        // hashCode joins the same two strings, so it agrees with equals.
        if (!(o instanceof AccountController) || _xmlDocumentHash == null || _accountAddress == null) {
            return false;
        }
        AccountController ac = (AccountController) o;
        return ac._accountAddress.equals(_accountAddress) && ac._xmlDocumentHash.equals(_xmlDocumentHash);
    }

    @Override
    public int hashCode() {
        return (_accountAddress + _xmlDocumentHash).hashCode();
    }

    public boolean isAccountingAvailable() {
        // True only when accounting data goes to the same or a separate file and at least one
        // field was parsed.
        if (_insameFile || _inseparateFile) {
            if (_accountingFields != null && _accountingFields.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getAccountPrefix() {
        return _accountPrefix;
    }

    public String getAccountingHostname() {
        return _accountHostName;
    }

    public String getAccountXPath() {
        return _accountXpath;
    }

    public boolean isInSameFile() {
        return _insameFile;
    }

    public boolean isInSeparateFile() {
        return _inseparateFile;
    }

}
