package com.alderix.otg.utils.ext.utils.reader;

/**
 * The scale type.
 */

public interface Scale {
    /** The automatic scale type, the view width may wider than the screen */
    public static final int AUTO = 0;

    /** Fit screen height */
    public static final int FIT_HEIGHT = 1;

    /** Fit screen width */
    public static final int FIT_WIDTH = 2;

    /** Keep width and height inside the screen */
    public static final int FIT_SCREEN_INSIDE = 3;

    /** Keep width and height inside the screen, corp the image if necessary */
    public static final int FIT_SCREEN_CORP = 4;

    /** Reset to 1 scale */
    public static final int NONE = 5;
}
