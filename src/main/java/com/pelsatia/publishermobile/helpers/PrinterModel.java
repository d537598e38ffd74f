/*
 * Fixed catalogue of supported printer models, each holding a lookup code, an icon resource name,
 * a display name, a feeder count and two capability flags. getByName maps a stored code back to
 * its constant by scanning all values. getIcon turns the icon name into a resource id through
 * ResHelper only when it is called. The other getters return the constructor values unchanged.
 */
package com.pelsatia.publishermobile.helpers;

/**
 * Enum representing printers that can be used in the application.
 */
public enum PrinterModel {

    /**
     * Arguments follow the constructor order: code, icon name, display name, feeders, folder,
     * wave, which is not the order the fields are declared in. The codes are all distinct, so a
     * code names at most one constant. Icon names and display names are shared by several
     * constants, and two constants with different codes carry the same display name.
     */
    COLORWAVE300    ("colorwave300",    "R.drawable.printer_cw300",     "Océ Colorwave 300",    2, true,  false),
    COLORWAVE500    ("colorwave500",    "R.drawable.printer_cw550",     "Océ Colorwave 500",    4, true,  true),
    COLORWAVE550    ("colorwave550",    "R.drawable.printer_cw550",     "Océ Colorwave 550",    2, true,  true),
    COLORWAVE600    ("colorwave600",    "R.drawable.printer_cw600",     "Océ Colorwave 600",    6, true,  true),
    COLORWAVE600PP  ("colorwave600pp",  "R.drawable.printer_cw650pp",   "Océ Colorwave 600PP",  6, false, false),
    COLORWAVE650    ("colorwave650",    "R.drawable.printer_cw650",     "Océ Colorwave 650",    6, true,  true),
    OCE_COLOR_WAWE_650("oce_color_wave_650","R.drawable.printer_cw650", "Océ Colorwave 650",    6, true,  true),
    COLORWAWE650PP  ("colorwave650pp",  "R.drawable.printer_cw650pp",   "Océ Colorwave 650PP",  6, false, false),
    COLORWAVE700    ("colorwave700",    "R.drawable.printer_cw650",     "Océ Colorwave 700",    6, true,  true),

    PLOTWAVE300     ("plotwave300",     "R.drawable.printer_pw300",     "Océ Plotwave 300",     2, false, false),
    PLOTWAVE350     ("plotwave350",     "R.drawable.printer_pw350",     "Océ Plotwave 350",     2, false, false),
    PLOTWAVE500     ("plotwave500",     "R.drawable.printer_pw500",     "Océ Plotwave 500",     4, true,  true),
    PLOTWAVE750     ("plotwave750",     "R.drawable.printer_tds750",   "Océ Plotwave 750",     6, true,  false),
    PLOTWAVE900     ("plotwave900",     "R.drawable.printer_pw900",     "Océ Plotwave 900",     6, true,  false),

    TDS300          ("tds300",          "R.drawable.printer_tds450",       "Océ TDS 300",          2, false, false),
    TDS320          ("tds320",          "R.drawable.printer_tds450",       "Océ TDS 320",          2, false, false),
    TDS400          ("tds400",          "R.drawable.printer_tds450",       "Océ TDS 400",          2, false, false),
    TDS450          ("tds450",          "R.drawable.printer_tds450",       "Océ TDS 450",          2, false, false),
    TDS600          ("tds600",          "R.drawable.printer_tds600",       "Océ TDS 600",          2, true,  false),
    TDS700          ("tds700",          "R.drawable.printer_tds750",    "Océ TDS 700",          6, true,  false),
    TDS750          ("tds750",          "R.drawable.printer_tds750",    "Océ TDS 750",          2, true,  false),
    TDS800          ("tds800",          "R.drawable.printer_tds860",    "Océ TDS 800",          6, true,  false),
    TDS860          ("tds860",          "R.drawable.printer_tds860",    "Océ TDS 860",          6, true,  false),

    TCS300          ("tcs300",          "R.drawable.printer_tcs500",       "Océ TCS 300",          2, false, false),
    TCS400          ("tcs400",          "R.drawable.printer_tcs500",       "Océ TCS 400",          2, false, false),
    TCS500          ("tcs500",          "R.drawable.printer_tcs500",       "Océ TCS 500",          3, true,  false),

    PW340          ("pw340", "R.drawable.printer_pw340", "Océ Plotwave 340", 2, false, true),
    PW360           ("pw360",           "R.drawable.printer_pw340",     "Océ Plotwave 360",     2, false, true),
    PW345          ("pw345", "R.drawable.printer_pw345", "Océ Plotwave 345", 2, true,  true),
    PW365           ("pw365",           "R.drawable.printer_pw345",     "Océ Plotwave 365",     2, true,  true),
    PW450           ("pw450",           "R.drawable.printer_pw450",     "Océ Plotwave 450",     4, true,  true),
    PW550           ("pw550",           "R.drawable.printer_pw450",     "Océ Plotwave 550",     4, true,  true),

    COLORWAVE3500    ("colorwave3500",    "R.drawable.printer_cw3500",     "Océ Colorwave 3500",    6, true,  true),
    COLORWAVE3700    ("colorwave3700",    "R.drawable.printer_cw3700",     "Océ Colorwave 3700",    6, true,  true);

    /**
     * Matched exactly by getByName. Every code is lower-case while every constant name is
     * upper-case, so passing a constant's name() to getByName finds nothing.
     */
    final String code;
    /**
     * Held as a resource name string rather than an id; getIcon resolves it on each call.
     */
    final String icon;
    final String friendlyName;
    final boolean folder;
    /**
     * The values used in the table are 2, 3, 4 or 6.
     */
    final int feeders;
    final boolean wave;

    PrinterModel(String code, String icon, String friendlyName, int feeders, boolean folder, boolean wave) {
        this.code = code;
        this.icon = icon;
        this.friendlyName = friendlyName;
        this.feeders = feeders;
        this.folder = folder;
        this.wave = wave;
    }

    /**
     * Get a printer model by its name.
     *
     * @param _name Name to look for.
     * @return 'PrinterModel' assocaited with the supplied name, or 'null' if name is unknown.
     */
    public static PrinterModel getByName(String _name)
    {
        // Linear scan in declaration order. The comparison is exact and case-sensitive, and a null
        // name matches nothing because String.equals(null) is false.
        for (PrinterModel model : values()) {
            if (model.getCode().equals(_name)) return model;
        }

        // Reached for any code not in the table, including null, so callers must handle a null
        // result.
        return null;
    }

    public String getCode() {
        return code;
    }

    /**
     * Looks the stored name up again on every call instead of caching the id.
     */
    public int getIcon() {
        return ResHelper.getResIdByName(icon);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public int getFeeders() {
        return feeders;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isWave() {
        return wave;
    }
}
