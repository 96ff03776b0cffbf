package com.alderix.otg.utils.ext.utils.reader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ReaderState for image book, such as the current page, the scale type and read
 * direction.
 */
public class ReaderState {

    private static final String PREFIX_DIRECTION = "direction_";

    private static final String PREFIX_SCALE = "scale_";

    private static final String PREFIX_PAGE = "page_";

    private static final String PREFIX_NAME = "name_";

    private static final String PREF_NAME = "reader_state";

    int currentPage;

    int direction;

    String bookName;

    int initialScaleType;

    ReaderState(int page, int direction, String bookname, int initScaleType) {
        this.currentPage = page;
        this.direction = direction;
        this.bookName = bookname;
        this.initialScaleType = initScaleType;
    }

    ReaderState() {
        currentPage = 1;
        direction = 0;
        bookName = "";
        initialScaleType = Scale.AUTO;
    }

    /**
     * Create a ReaderState object with the specified key, will return
     * the object anyway, even the key(con be treated as file path) is not
     * exist, it will create a ReaderState with default settings and return it.
     * 
     * @param context
     *            Context
     * @param key
     *            The key to load reader state
     * @return the ReaderState object loaded from preference. Never return null
     *         object.
     */
    public static ReaderState createFromPreference(Context context, String key) {
        // Starts from the default constructor (page 1, direction 0, empty name, Scale.AUTO), so a
        // key with no saved state yields those defaults.
        ReaderState state = new ReaderState();
        // Even not saved, we still return the default state object. so we don't
        // care the return value.
        state.loadFromPreference(context, key);
        return state;
    }

    /**
     * Get ReaderState object with the specified key, will return null if
     * the key(can be treated as file path) is not exist.
     * 
     * @param context
     *            Context
     * @param key
     *            The key to load reader state
     * @return The ReaderState object loaded from preference. May return null if
     *         the key is not found.
     */
    public static ReaderState getFromPreference(Context context, String key) {
        ReaderState state = new ReaderState();
        // If key is not found, return null
        if (!state.loadFromPreference(context, key)) {
            state = null;
        }
        return state;
    }

    /**
     * Create a ReaderState object and load the states stored with the
     * specified key. If the key(can be treated as file path) is not exist,
     * the fields are left unset.
     * 
     * @param context
     *            Context
     * @param key
     *            The key to load reader state
     */
    public ReaderState(Context context, String key) {
        // This constructor does not set defaults first, so when the key is missing currentPage,
        // direction and initialScaleType stay 0 and bookName stays null.
        loadFromPreference(context, key);
    }

    /**
     * Set book name.
     */
    public void setBookName(String name) {
        this.bookName = name;
    }

    /**
     * Get book name.
     */
    public String getBookName() {
        return this.bookName;
    }

    /**
     * Get read direction
     */
    public int getReadDirection() {
        return this.direction;
    }

    /**
     * Save to preference referenced with the specific key.
     * 
     * @param context
     *            The context
     * @param key
     *            The key reference the stored states.
     */
    public void saveToPreference(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // All four values are stored under the same key with different prefixes, so "a.png" writes
        // name_a.png, page_a.png, direction_a.png and scale_a.png; removeFromPref must remove the
        // same four.
        edit.putString(PREFIX_NAME + key, bookName);
        edit.putInt(PREFIX_PAGE + key, currentPage);
        edit.putInt(PREFIX_DIRECTION + key, direction);
        edit.putInt(PREFIX_SCALE + key, initialScaleType);
        edit.commit();
    }

    /**
     * Remove from the preference, parameter <code>key<code> shall not be null.
     * 
     * @param context
     *            The context
     * @param key
     *            The key reference the stored states.
     */
    public static void removeFromPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(PREFIX_NAME + key);
        edit.remove(PREFIX_PAGE + key);
        edit.remove(PREFIX_DIRECTION + key);
        edit.remove(PREFIX_SCALE + key);
        edit.commit();
    }

    /**
     * Remove all the stored ReaderState from preference.
     */
    public static void clearAll(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Clears the whole reader_state file, so the autoSave flag is removed too; the cached
        // sAutoSave keeps its old value until the process restarts.
        edit.clear();
        edit.commit();
    }

    /**
     * Load from preference with the specific key.
     * 
     * @return true if has that bookmark. false if no such bookmark.
     */
    public boolean loadFromPreference(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Only the name entry decides whether a state exists; if it is present the other three
        // values are read with the current fields as fallbacks, so a partly written entry keeps
        // the defaults for any missing value.
        boolean has = pref.contains(PREFIX_NAME + key);
        if (has) {
            bookName = pref.getString(PREFIX_NAME + key, bookName);
            currentPage = pref.getInt(PREFIX_PAGE + key, currentPage);
            direction = pref.getInt(PREFIX_DIRECTION + key, direction);
            initialScaleType = pref.getInt(PREFIX_SCALE + key,
                    initialScaleType);
        }
        return has;
    }

    /**
     * Get current page of current book, current page is a number based on 1.
     * 
     * @return A number based on 1.
     */
    public int getPage() {
        return currentPage;
    }

    /**
     * Set current page of current book, current page is a number based on 1.
     * 
     * @param page
     *            A number based on 1.
     */
    public void setPage(int page) {
        currentPage = page;
    }

    private static boolean sAutoSave;

    private static boolean sValid = false;

    /**
     * Get the auto save setting.
     */
    public static boolean isAutoSaveEnabled(Context context) {
        // The flag is read from preferences once per process and then cached in static fields;
        // later changes made directly in the preference file are not seen.
        if (!sValid) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // With no stored value, auto save counts as enabled.
            sAutoSave = pref.getBoolean("autoSave", true);
            sValid = true;
        }
        return sAutoSave;
    }

    /**
     * Set auto save setting.
     */
    public static void setAutoSaveEnabled(Context context, boolean autoSave) {
        // The cache is updated before the write, so isAutoSaveEnabled returns the new value even
        // if it was never read before.
        sAutoSave = autoSave;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putBoolean("autoSave", autoSave).commit();
    }
}
