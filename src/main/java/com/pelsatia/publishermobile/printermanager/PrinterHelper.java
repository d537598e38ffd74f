/*
 * Static helpers that turn printer state and print settings into drawable and string resources and
 * apply them to list and detail views. getRollText, isRollEmpty and getFeederImage read the
 * current printer from the PrintSettings singleton, so their results follow whichever printer is
 * set there. For an auto-configured printer they use its reported feeders and media; for other
 * printers they use fixed option strings and generic images. The view methods expect the layout to
 * contain the ids they look up.
 */
package com.pelsatia.publishermobile.printermanager;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.Feeder;
import com.pelsatia.publishermobile.models.Printer;
import com.pelsatia.publishermobile.models.PrinterIssue;
import com.pelsatia.publishermobile.models.PrinterMedia;

public class PrinterHelper {

    /**
     * A null printer gets the generic engine icon, and a printer with an empty model gets 0,
     * meaning no resource. Any other model is looked up in lowercase, so 'ABC' and 'abc' map to
     * the same icon.
     */
    public static int getPrinterIcon(Printer printer) {
        if (printer == null) {
            return R.drawable.printer_engine;
        } else {
            if (!printer.getModel().isEmpty()) {
                return ResHelper.getPrinterIconByModel(printer.getModel().toLowerCase());
            } else {
                return 0;
            }
        }
    }


    /**
     * Statuses without a case here, such as Warning or Error, leave the background as it was.
     * Devices that are not auto-configured get the muted text color and an icon at 30% opacity.
     */
    public static void setPrinterListItemViewStatus(View view, Printer.PrinterStatus status, boolean isAutoconfiguredDevice) {
        switch (status) {
            case Detected:
                view.setBackgroundResource(R.drawable.background_printer_detected);
                break;
            case Selected:
                view.setBackgroundResource(R.drawable.background_printer_selected);
                break;
            case Deselected:
                view.setBackgroundResource(R.drawable.background_printer_none_list);
                break;
            case Add:
                view.setBackgroundResource(R.drawable.background_printer_add);
                break;
        }

        TextView model = (TextView) view.findViewById(R.id.printerListItemTitle);
        TextView address = (TextView) view.findViewById(R.id.printerListItemAddress);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.printerListItemImgIcon);

        if (isAutoconfiguredDevice) {
            model.setTextColor(view.getResources().getColor(R.color.fontcolor_printer_listitem_available));
            address.setTextColor(view.getResources().getColor(R.color.fontcolor_printer_listitem_available));
            imgIcon.setAlpha(1.0f);
        } else {
            model.setTextColor(view.getResources().getColor(R.color.Whelk));
            address.setTextColor(view.getResources().getColor(R.color.Whelk));
            imgIcon.setAlpha(0.3f);
        }
    }

    /**
     * Only Warning and Error get their own background; every other status falls back to the info
     * button background.
     */
    public static void setPrinterMoreButtonStatus(View view, Printer.PrinterStatus status) {
        switch (status) {
            case Warning:
                view.setBackgroundResource(R.drawable.background_printer_warning);
                break;
            case Error:
                view.setBackgroundResource(R.drawable.background_printer_error);
                break;
            default:
                view.setBackgroundResource(R.drawable.background_button_info);
        }
    }

    /**
     * Unlike the list version, this also picks the status icon and the address line from the
     * printer's current issue.
     */
    public static void setPrinterLargeItemViewStatus(View view, Printer printer, Printer.PrinterStatus status, boolean deviceIsAuto) {
        ImageView detectedImage;
        TextView model;
        TextView address;
        ImageView image;

        detectedImage = (ImageView) view.findViewById(R.id.selectedPrinterItemDetectedImage);
        model = (TextView) view.findViewById(R.id.selectedPrinterItemModelText);
        address = (TextView) view.findViewById(R.id.selectedPrinterItemAddressText);
        image = (ImageView) view.findViewById(R.id.selectedPrinterItemImage);
        // Only Detected sets the connection icon here; other statuses keep whatever image the view
        // already shows.
        switch (status) {
            case Detected:
                view.setBackgroundResource(R.drawable.background_printer_detected);
                detectedImage.setImageDrawable(view.getResources().getDrawable(R.drawable.twi_connections));
                break;
            case Warning:
                view.setBackgroundResource(R.drawable.background_printer_warning);
                break;
            case Error:
                view.setBackgroundResource(R.drawable.background_printer_error);
                break;
            case Selected:
                view.setBackgroundResource(R.drawable.background_printer_selected);
                break;
            default:
                view.setBackgroundResource(R.drawable.background_printer_none);
        }
        // For auto-configured devices, Detected uses the 'to add' text color and every other
        // status uses the available color; other devices are muted as in the list item.
        if (deviceIsAuto) {
            if (status != Printer.PrinterStatus.Detected) {
                model.setTextColor(view.getResources().getColor(R.color.fontcolor_printer_available));
                address.setTextColor(view.getResources().getColor(R.color.fontcolor_printer_available));
            } else {
                model.setTextColor(view.getResources().getColor(R.color.fontcolor_printer_to_add));
                address.setTextColor(view.getResources().getColor(R.color.fontcolor_printer_to_add));
            }
            image.setAlpha(1.0f);
        } else {
            model.setTextColor(view.getResources().getColor(R.color.Whelk));
            address.setTextColor(view.getResources().getColor(R.color.Whelk));
            image.setAlpha(0.3f);
        }

        // With a printer, the status icon is hidden first and shown again only for an Error or
        // Warning issue, so a Detected printer with no issue shows no connection icon.
        if(printer!=null) {
            detectedImage.setVisibility(
                    View.INVISIBLE
            );
            PrinterIssue currentIssue = printer.getIssue(true);
            if(currentIssue!=null){
                int resId = 0;
                if(currentIssue.issueType == PrinterIssue.IssueType.Error){
                    resId = R.drawable.sea_printer_error;
                }else if(currentIssue.issueType == PrinterIssue.IssueType.Warning){
                    resId = R.drawable.sea_printer_attention;
                }
                if(resId > 0){
                    detectedImage.setImageDrawable(view.getResources().getDrawable(resId));
                    detectedImage.setVisibility(View.VISIBLE);
                }

                // The address line shows the issue's localized description when it is not empty,
                // and the printer address otherwise.
                String localizedDesc = currentIssue.getLocalizedName(view.getContext());
                if(localizedDesc.length()>0){
                    address.setText(localizedDesc);
                }else{
                    address.setText(printer.getAddress());
                }

            }else{
                address.setText(printer.getAddress());
            }

        }else{
            // Without a printer, Detected hides the connection icon the switch just set; for other
            // statuses visibility is left unchanged.
            if(status == Printer.PrinterStatus.Detected){
                detectedImage.setVisibility(
                        View.INVISIBLE
                );
            }
        }
    }

    /**
     * INVISIBLE keeps the icon's space in the layout, so the surrounding views do not shift when
     * it toggles.
     */
    public static void setAccountingIcon(View view, boolean isAccountingAuthRequired) {
        ImageView image;

        image = (ImageView) view.findViewById(R.id.selectedPrinterAccountingImage);
        image.setVisibility(
                isAccountingAuthRequired ? View.VISIBLE : View.INVISIBLE
        );
    }

    /**
     * For an auto-configured printer, index 0 is the first option string and other indices name
     * the feeder's media. Otherwise indices 0 to 6 map to options 1 to 7, and any other index
     * falls back to option 1. For example, index 3 gives option 4 and index 9 gives option 1.
     */
    public static String getRollText(Context context, int index) {
        PrintSettings settings = PrintSettings.getInstance();
        Printer printer = settings.getPrinter();
        String rollText;
        if (printer != null && printer.isAutoConfigured()) {
            if(index==0){
                rollText = context.getString(R.string.settingsbutton1_option1);
            }else {
                // A feeder without media reads as unknown.
                PrinterMedia media = printer.getFeederMedia(index);
                rollText = media != null ? media.name : "unknown";
                // The check ignores case, so 'Unknown' or 'UNKNOWN' reported by the printer is
                // also replaced by the localized string.
                if (rollText.equalsIgnoreCase("unknown"))
                    rollText = context.getResources().getString(R.string.unknown);
            }
        } else {
            switch (index) {
                case 0:
                    rollText = context.getString(R.string.settingsbutton1_option1);
                    break;
                case 1:
                    rollText = context.getString(R.string.settingsbutton1_option2);
                    break;
                case 2:
                    rollText = context.getString(R.string.settingsbutton1_option3);
                    break;
                case 3:
                    rollText = context.getString(R.string.settingsbutton1_option4);
                    break;
                case 4:
                    rollText = context.getString(R.string.settingsbutton1_option5);
                    break;
                case 5:
                    rollText = context.getString(R.string.settingsbutton1_option6);
                    break;
                case 6:
                    rollText = context.getString(R.string.settingsbutton1_option7);
                    break;
                default:
                    rollText = context.getString(R.string.settingsbutton1_option1);
            }
        }
        return rollText;
    }

    /**
     * Index 0 is never reported empty. No printer, a printer that is not auto-configured or no
     * media for the index also gives false.
     */
    public static boolean isRollEmpty(Context context, int index) {
        boolean isEmpty = false;

        if(index == 0){
            return false;
        }

        PrintSettings settings = PrintSettings.getInstance();
        Printer printer = settings.getPrinter();
        if(printer != null && printer.isAutoConfigured()) {
            PrinterMedia media = printer.getFeederMedia(index);
            if(media!=null){
                isEmpty = media.empty;
            }
        }
        return isEmpty;
    }

    /**
     * Index 1 gives the second scaling option; 0 and any other index give the first, so the
     * initial null is never returned.
     */
    public static String getScalingText(Context context, int index){
        String scalingText =null;

        switch (index) {
            case 0: scalingText = context.getString(R.string.settingsbutton2_option1);break;
            case 1: scalingText = context.getString(R.string.settingsbutton2_option2);break;
            default: scalingText = context.getString(R.string.settingsbutton2_option1);
        }

        return scalingText;
    }

    /**
     * true gives the first folding option string and false gives the second.
     */
    public static String getFoldingText(Context context, boolean withFolding){
        String foldingText =null;

        if(withFolding){
            foldingText = context.getString(R.string.settingsbutton3_option1);
        }else {
            foldingText = context.getString(R.string.settingsbutton3_option2);
        }

        return foldingText;
    }

    /**
     * No printer gives spo_roll_auto; a printer that is not auto-configured, or an index outside 1
     * to 5, gives sea_roll_auto. Otherwise the feeder's type chooses between numbered roll images
     * and tray images, and the state chooses the variant.
     */
    public static int getFeederImage(int index, Feeder.FeederState state) {
        int imageRes;
        PrintSettings settings = PrintSettings.getInstance();
        Printer printer = settings.getPrinter();

        if (printer == null) {
            imageRes = R.drawable.spo_roll_auto;
        } else {
            if (!printer.isAutoConfigured() || index <=0 || index >= 6) { // auto-configured printers use feeders 1-5
                imageRes = R.drawable.sea_roll_auto;
            }else{
                // The index is already within 1 to 5 here, so getFeeder is asked only for those
                // feeders.
                Feeder feeder = printer.getSettings().getFeeder(index);
                if(feeder.getType() == Feeder.FeederType.Roll){
                    switch (state) {
                        case Enabled:
                            // Roll images are looked up by a built name; index 2 in state Empty
                            // asks for 'R.drawable.sea_roll_2_empty'.
                            imageRes= ResHelper.getResIdByName("R.drawable.sea_roll_" + index);
                            break;
                        case Disabled:
                            imageRes = ResHelper.getResIdByName("R.drawable.spo_roll_"+ index);
                            break;
                        case Empty:
                            imageRes = ResHelper.getResIdByName("R.drawable.sea_roll_" + index +"_empty");
                            break;
                        // States other than Enabled, Disabled and Empty fall back to the automatic
                        // roll image.
                        default:
                            imageRes = R.drawable.sea_roll_auto;
                    }
                }else{
                    switch (state) {
                        case Enabled:
                            imageRes= R.drawable.sea64_papertray;
                            break;
                        case Disabled:
                            imageRes = R.drawable.spo64_papertray;
                            break;
                        case Empty:
                            imageRes = R.drawable.sea64_papertray_empty;
                            break;
                        default:
                            imageRes = R.drawable.sea_roll_auto;
                    }
                }
            }
        }
        return imageRes;
    }

    /**
     * Selected states use the sea_ images and unselected ones the spo_ images, with isFolding
     * choosing the folding or no-folding picture.
     */
    public static int getFoldingImage(boolean isSelected, boolean isFolding) {
        int foldingResId;

        if(isSelected){
            if(isFolding) {
                foldingResId = R.drawable.sea_folding;
            }else{
                foldingResId = R.drawable.sea_nofolding;
            }
        }else{
            if(isFolding) {
                foldingResId = R.drawable.spo_folding;
            }else{
                foldingResId = R.drawable.spo_nofolding;
            }
        }

        return  foldingResId;
    }

    /**
     * Index 1 gives the scale-to-media image; 0 and any other index give the no-scaling image,
     * with isSelected choosing the sea_ or spo_ variant.
     */
    public static int getScalingImage(int index, boolean isSelected){
        int scalingResId;

        switch (index) {
            case 0:
                if(isSelected){
                    scalingResId = R.drawable.sea_scale_no;
                }else{
                    scalingResId = R.drawable.spo_scale_no;
                }
                break;
            case 1:
                if(isSelected){
                    scalingResId = R.drawable.sea_scale_tomedia;
                }else{
                    scalingResId = R.drawable.spo_scale_tomedia;
                }
                break;
            default:
                if(isSelected){
                    scalingResId = R.drawable.sea_scale_no;
                }else{
                    scalingResId = R.drawable.spo_scale_no;
                }
        }

        return  scalingResId;
    }
}
