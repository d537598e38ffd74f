/*
 * Maps a DialogType to a new, not yet shown dialog fragment, and picks the automatic or manual
 * configuration dialog from the printer's isAutoConfigured flag. Only ConfigureAuto,
 * ConfigureManual, HelpDetails and PrinterInfo are reported to AnalyticsHelper, at creation;
 * showing is left to the caller and passes the base class's one-open-dialog check.
 */
package com.pelsatia.publishermobile.ui;

import com.pelsatia.publishermobile.helpers.AnalyticsHelper;
import com.pelsatia.publishermobile.models.Printer;

public class OPMDialogFactory {

	// Create an instance of the desired dialog.
	public static OPMDialogFragmentAbstract getDialogInstance(DialogType dialogType) {
		// Left null when no case matches, so callers must check for null; a null dialogType
		// instead throws at the switch.
		OPMDialogFragmentAbstract dialogInstance = null;

		switch (dialogType) {
		case OPMAccount:
			dialogInstance = new OPMAccountDialog();
			break;
		case AddPrinter:
			dialogInstance = new AddPrinterDialog();
			break;
		case ConfigureAuto:
			// Track our Dialog
			AnalyticsHelper.trackDialog(dialogType.toString());
			dialogInstance = new ConfigureAutoPrinterDialog();
			break;
		case ConfigureManual:
			// Track our Dialog
			AnalyticsHelper.trackDialog(dialogType.toString());
			dialogInstance = new ConfigureManualPrinterDialog();
			break;
		case FileBrowser:
			dialogInstance = new FileBrowserDialog();
			break;
		case HelpDetails:
			// Track our Dialog
			AnalyticsHelper.trackDialog(dialogType.toString());
			dialogInstance = new HelpDetailsDialog();
			break;
		case PrinterInfo:
			// Track our Dialog
			AnalyticsHelper.trackDialog(dialogType.toString());
			dialogInstance = new PrinterInfoWithManagementDialog();
			break;
		case AnalyticsDialog:
			dialogInstance = new AnalyticsDialog();
			break;
		case StartupDialog:
			dialogInstance = new StartupDialog();
			break;
		default:
			break;
		}

		
		return dialogInstance;
	}

	/**
	 * For example, an auto-configured printer yields a ConfigureAutoPrinterDialog and one tracking
	 * call for "ConfigureAuto".
	 */
	public static OPMDialogFragmentAbstract getConfigurationDialogInstance(Printer printer) {
		// Configuration dialog is based on printer configuration type.
		if (printer.isAutoConfigured()) {
			return getDialogInstance(DialogType.ConfigureAuto);
		} else {
			return getDialogInstance(DialogType.ConfigureManual);
		}
	}

	public enum DialogType {
		AddPrinter, ConfigureAuto, ConfigureManual, FileBrowser, HelpDetails, PrinterInfo, OPMAccount, AnalyticsDialog, StartupDialog
	}
}
