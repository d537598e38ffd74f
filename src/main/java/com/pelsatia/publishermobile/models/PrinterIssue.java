/*
 * Keeps a fixed, ordered table of printer issues and manipulates per-printer boolean arrays whose
 * indexes follow that table. Callers get an array from createIssueList, set and clear flags by
 * issue description, and ask for the most significant issue, which is the first flagged entry in
 * table order. The chosen issue is turned into user-facing text by building a string resource name
 * from its description, with a generic fallback when no resource matches.
 */
package com.pelsatia.publishermobile.models;

import android.content.Context;

import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.ResHelper;

import java.util.Locale;

public final class PrinterIssue extends ModelItem {
    public String description;
    public IssueType issueType;

    public PrinterIssue(String description, IssueType issueType) {
        this.description = description;
        this.issueType = issueType;
    }

    /**
     * Order is priority: errors come first, then warnings, then info entries, and
     * getMostSignificantIssue returns the earliest flagged one.
     */
    private static final PrinterIssue[] _issues = {

            new PrinterIssue("Down", IssueType.Error),
            new PrinterIssue("Shutdown", IssueType.Error),
            new PrinterIssue("Maintenance", IssueType.Error),
            new PrinterIssue("Stopping", IssueType.Error),
            new PrinterIssue("Error", IssueType.Error),
            new PrinterIssue("NotAcceptingJobs", IssueType.Error),
            new PrinterIssue("Sleeping", IssueType.Warning),
            new PrinterIssue("MediaNeeded", IssueType.Warning),
            new PrinterIssue("MediaJam", IssueType.Warning),
            new PrinterIssue("MarkerSupplyNeeded", IssueType.Warning),
            new PrinterIssue("MarkerWasteFull", IssueType.Warning),
            new PrinterIssue("OutputAreaFull", IssueType.Warning),
            new PrinterIssue("DoorOpen", IssueType.Warning),
            new PrinterIssue("SpoolAreaFull", IssueType.Warning),
            new PrinterIssue("Initializing", IssueType.Info),
            new PrinterIssue("Paused", IssueType.Info),
            new PrinterIssue("WarmingUp", IssueType.Info),
            new PrinterIssue("PrinterSleeping", IssueType.Info),
            new PrinterIssue("NoInfo", IssueType.Info)
    };

    private static final int _issuesSize = _issues.length;

    public static boolean[] createIssueList() {
        return new boolean[_issuesSize];
    }

    /**
     * Matches the description ignoring case; an unknown description changes nothing.
     */
    public static void addIssue(boolean[] issues, String desc) {
        for (int i = 0; i < _issuesSize; i++) {
            if (desc.equalsIgnoreCase(_issues[i].description)) {
                if (!issues[i]) {
                    issues[i] = true;
                }
                break;
            }
        }
    }

    public static void removeIssue(boolean[] issues, String desc) {
        for (int i = 0; i < _issuesSize; i++) {
            if (desc.equalsIgnoreCase(_issues[i].description)) {
                if (issues[i]) {
                    issues[i] = false;
                }
                break;
            }
        }
    }

    public static void clearIssues(boolean [] issues) {
        for (int i = 0; i < _issuesSize; i++) {
            issues[i] = false;
        }
    }

    public static PrinterIssue getMostSignificantIssue(boolean[] issues) {
        return getMostSignificantIssue(issues, false);
    }

    public static PrinterIssue getMostSignificantIssue(boolean[] issues, boolean skipSleeping) {
        int i = _issuesSize;
        // Scans in table order; if no flag is set, i ends at the table size and null is returned.
        // For example, with MediaJam and NoInfo both set, MediaJam is returned.
        for (i = 0; i < _issuesSize; i++) {
            // Skips only the entry "Sleeping", not "PrinterSleeping".
            if (skipSleeping && _issues[i].description.equals("Sleeping")) continue;
            if (issues[i]) {
                break;
            }
        }
        if (i >= 0 && i < _issuesSize) {
            return _issues[i];
        }
        return null;
    }

    public String getLocalizedName(Context context) {
        return getLocalizedName(context, this);
    }

    public String getLocalizedDescription(Context context) {
        return getLocalizedDescription(context, this);
    }

    public static String getLocalizedName(Context context, PrinterIssue issue) {
        if (issue == null) {
            return context.getString(R.string.wave_anyotherstate);
        }
        // "PrinterSleeping" maps to key wave_sleeping; other descriptions are lowercased, so
        // "DoorOpen" looks up wave_dooropen, and an id of zero or less falls back to the generic
        // text.
        int id = ResHelper.getResIdByName("R.string.wave_" + (issue.description.equals("PrinterSleeping") ? "sleeping" : issue.description.toLowerCase(Locale.US)));
        if (id > 0) {
            return context.getString(id);
        }
        return context.getString(R.string.wave_anyotherstate);
    }

    public static String getLocalizedDescription(Context context, PrinterIssue issue) {
        if (issue == null) {
            return context.getString(R.string.wave_anyotherstate_desc);
        }
        // Same key as the name with "_desc" appended, for example wave_dooropen_desc.
        int id = ResHelper.getResIdByName("R.string.wave_" + (issue.description.equals("PrinterSleeping") ? "sleeping" : issue.description.toLowerCase(Locale.US)) + "_desc");
        if (id > 0) {
            return context.getString(id);
        }
        return context.getString(R.string.wave_anyotherstate_desc);
    }
    public enum IssueType { Info, Warning, Error }

}
