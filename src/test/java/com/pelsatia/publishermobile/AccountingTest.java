package com.pelsatia.publishermobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.AccountController;
import com.pelsatia.publishermobile.printermanager.PrintSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountingTest extends HostedTest {
    private List<StandInPrinter> printers;

    @After
    public void stopPrinters() {
        for (StandInPrinter printer : printers) printer.stop();
        AccountController.accountingControllerMap.clear();
    }

    /** A project to type, a user to choose, and that user's PIN (1234 for Ann, 9876 for Bob). */
    static String fields(boolean sameFile) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><account><submission>"
                + "<insamefile supported=\"" + sameFile + "\"/>"
                + "<inseparatefile supported=\"" + !sameFile + "\">  <accountprefix>ACC</accountprefix></inseparatefile>"
                + "</submission><ojt><setting name=\"Accounting\" xpath=\"/job/account\"/></ojt><fields>"
                + "<field id=\"project\" required=\"always\" type=\"text\"><caption>Project</caption></field>"
                + "<field id=\"user\" required=\"always\" type=\"enum\"><caption>User</caption><metadata type=\"enum\"><enumeration>"
                + "<enumvalue id=\"ann\"><caption>Ann</caption></enumvalue><enumvalue id=\"bob\"><caption>Bob</caption></enumvalue>"
                + "</enumeration></metadata></field>"
                + "<field id=\"pin\" required=\"always\" type=\"password\" dependsfield=\"user\"><caption>PIN</caption>"
                + "<metadata type=\"hashtable\"><hashtable><code id=\"ann\">" + ResHelper.getAccountingPinHash("1234") + "</code>"
                + "<code id=\"bob\">" + ResHelper.getAccountingPinHash("9876") + "</code></hashtable></metadata></field>"
                + "</fields></account>";
    }

    private MainActivity appWithAccountingPrinter(boolean sameFile) throws Exception {
        printers = Host.printers();
        PrintingTest.printer(printers, "127.0.0.3").accountFields = fields(sameFile);
        MainActivity activity = PrintingTest.appWithDocument(DocumentsTest.image(Host.app().getCacheDir(), "plan.png", "png")).get();
        PrintingTest.selectPrinter(activity, "127.0.0.3");
        Host.waitUntil("the accounting icon", () -> PrintSettings.getInstance().getPrinter().hasAccounting()
                && activity.findViewById(R.id.selectedPrinterAccountingImage).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static View openAccount(MainActivity activity) {
        activity.findViewById(R.id.printLargeButtonContainer).performClick();
        Host.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.ACCOUNTING_TAG);
        assertNotNull(dialog);
        return dialog.getView();
    }

    private static View row(View dialog, int position) {
        ListView list = dialog.findViewById(R.id.account_list);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static void fill(View dialog, String project, String user, String pin) {
        ((EditText) row(dialog, 0).findViewById(R.id.accounting_edit_field)).setText(project);
        row(dialog, 1).performClick();
        ListView choices = dialog.findViewById(R.id.account_detail_list);
        shadowOf(choices).populateItems();
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItemAtPosition(i).equals(user)) shadowOf(choices).performItemClick(i);
        }
        ((EditText) row(dialog, 2).findViewById(R.id.accounting_edit_field)).setText(pin);
    }

    private static boolean redFlagged(View dialog, int position) {
        View row = row(dialog, position);
        ImageView sphere = row.findViewById(R.id.accounting_sphere);
        return sphere.getVisibility() == View.VISIBLE
                && sphere.getDrawable().getConstantState() == dialog.getResources().getDrawable(R.drawable.sphere_attention).getConstantState();
    }

    @Test
    public void accountIsAskedOnlyForAPrinterWithAccounting() throws Exception {
        MainActivity activity = appWithAccountingPrinter(true);
        openAccount(activity).findViewById(R.id.printerAccountX).performClick();
        Host.idle();

        PrintingTest.selectPrinter(activity, "127.0.0.2");
        activity.findViewById(R.id.printLargeButtonContainer).performClick();
        Host.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.ACCOUNTING_TAG));
        Host.waitUntil("the job without account", () -> PrintingTest.printer(printers, "127.0.0.2").jobs.size() == 1);
    }

    @Test
    public void emptyRequiredFieldAndWrongPinKeepTheDialogOpen() throws Exception {
        MainActivity activity = appWithAccountingPrinter(true);
        View dialog = openAccount(activity);
        dialog.findViewById(R.id.accountPrintButton).performClick();
        Host.idle();
        assertTrue(redFlagged(dialog, 0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.ACCOUNTING_TAG));

        fill(dialog, "P-7", "Bob", "1234");
        dialog.findViewById(R.id.accountPrintButton).performClick();
        Host.idle();
        assertTrue(redFlagged(dialog, 2));
        assertFalse(redFlagged(dialog, 1));
        // Ann's PIN is checked before Bob's entry, which must not clear the mark.
        fill(dialog, "P-7", "Ann", "9876");
        dialog.findViewById(R.id.accountPrintButton).performClick();
        Host.idle();
        assertTrue(redFlagged(dialog, 2));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.ACCOUNTING_TAG));
        Thread.sleep(300);
        assertTrue(PrintingTest.printer(printers, "127.0.0.3").jobs.isEmpty());
    }

    @Test
    public void rightPinPrintsWithTheAccountInTheTicket() throws Exception {
        MainActivity activity = appWithAccountingPrinter(true);
        View dialog = openAccount(activity);
        fill(dialog, "P-7", "Ann", "1234");
        dialog.findViewById(R.id.accountPrintButton).performClick();
        StandInPrinter wave = PrintingTest.printer(printers, "127.0.0.3");
        Host.waitUntil("the job with account", () -> wave.jobs.size() == 1);
        String ticket = new String(wave.jobs.get(0).data, "UTF-16").replace("\0", "");
        String text = wave.jobs.get(0).dataText().replace("\0", "");
        assertTrue(text, (ticket + text).contains("+ accountKey project accountValue \"P-7\""));
        assertTrue((ticket + text).contains("+ accountKey user accountValue \"ann\""));
    }

    @Test
    public void skipPrintsWithoutTheAccount() throws Exception {
        MainActivity activity = appWithAccountingPrinter(true);
        View dialog = openAccount(activity);
        fill(dialog, "P-7", "Ann", "1234");
        dialog.findViewById(R.id.accountSkipButton).performClick();
        StandInPrinter wave = PrintingTest.printer(printers, "127.0.0.3");
        Host.waitUntil("the job", () -> wave.jobs.size() == 1);
        assertFalse(wave.jobs.get(0).dataText().replace("\0", "").contains("accountKey"));
    }

    @Test
    public void separateFileAccountingSendsASecondJob() throws Exception {
        MainActivity activity = appWithAccountingPrinter(false);
        View dialog = openAccount(activity);
        fill(dialog, "P-7", "Ann", "1234");
        dialog.findViewById(R.id.accountPrintButton).performClick();
        StandInPrinter wave = PrintingTest.printer(printers, "127.0.0.3");
        Host.waitUntil("two jobs", () -> wave.jobs.size() == 2);
        assertFalse(wave.jobs.get(0).dataText().replace("\0", "").contains("P-7"));
        // A Wave printer gets the whole accounting job in UTF-16.
        String account = new String(wave.jobs.get(1).data, "UTF-16").replace("\uFEFF", "");
        assertTrue(account, account.startsWith("%!*OceJobBegin%!\n"));
        assertTrue(account, account.contains("Accounting \"<job><account>\"\n+ \""));
        assertTrue(account, account.contains("<project>P-7</project>"));
        assertTrue(account, account.contains("JobName \"ACC Printjob from Android - plan.png\""));
    }
}
