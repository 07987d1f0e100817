/*
 * Persists SDK session state in a Properties file: the SimpleLink token, the current and initial
 * transaction ids, an installed flag and a storedAt timestamp. init builds the singleton. Loading
 * reads the file, or migrates an older SharedPreferences store, then expires a current transaction
 * id stored a day or more ago. Setters update their field and call put, which changes the
 * in-memory props and schedules a delayed background save that batches later changes. getCurrent
 * throws until init has run. disableOffline stops both file reads and file writes.
 */
package io.jalvato;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import io.jalvato.tasks.JalvaToExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Session is a glorified Properties file, which is available for SDK's internal state recovery. When JalvaTo SDK is initialized, it will load state data for current session if exists.
 */
public class Session {

    /**
     * Wait before writing, so puts made within these 3 seconds go into a single write.
     */
    private static final int SAVE_DELAY_IN_MS = 3000;
    private static final String KEY_SIMPLELINK_TOKEN = "SIMPLELINK_TOKEN";
    private static final String KEY_INIT_TRANSACTION_ID = "initialTransactionId";
    private static final String KEY_TRANSACTION_ID = "transactionId";
    private static final String KEY_STORED_AT = "storedAt";
    private static final String KEY_INSTALLED = "installed";

    /**
     * Null until init runs. getCurrent relies on this.
     */
    static Session instance;

    private static boolean disableOffline = false;

    private Properties props;
    private File preferenceFile;

    /**
     * Short Link id where user come from.
     */
    private String simplelinkToken;
    /**
     * Transaction id of current user session.
     */
    private String transactionId;
    /**
     * The first transaction id ever set. It survives expiry and clearTransactionId, and only
     * delete resets it.
     */
    private String initialTransactionId;

    /**
     * A flag that indicates whether user has opened app at least once before
     */
    private Boolean installed;

    /**
     * Set inside synchronized save but reset on the executor thread without the lock, hence
     * volatile.
     */
    private volatile boolean saveStarted;

    /**
     * Initialize a Session for calling application. Clients should not call this method.
     *
     * @param context A context who calls this method.
     */
    static void init(Context context) {
        // Each call builds a new instance and reloads from disk. Objects that kept the old
        // instance, such as Attribution's prefs, keep using it.
        instance = new Session(context);
    }

    /**
     * Get current Session for this life cycle. The Session can be used to get data.</br>
     * <b>Note</b></br>
     * Throws if the SDK has not been initialized yet.
     *
     * @return A Session singleton instance.
     */
    public static Session getCurrent() {
        if (instance == null) {
            throw new IllegalStateException("You must initialize JalvaTo SDK first.");
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Session(Context context) {
        // getNoBackupFilesDir (API 21+) holds files that Android backup excludes. Older devices
        // fall back to the regular files directory.
        File parent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getNoBackupFilesDir() : context.getFilesDir();
        preferenceFile = new File(parent, "ab_session");
        props = new Properties();
        load(context);
    }

    // Load method will do following things.
    // Try load the "ab_session" properties file
    // If not, try migrating the "ab_session" SharedPreferences
    public void load(Context context) {
        // A read failure is only logged, and props keep whatever was read. The migration branch
        // runs when the file is absent or offline mode is disabled.
        if (preferenceFile.exists() && !disableOffline) {
            try (FileInputStream in = new FileInputStream(preferenceFile)) {
                props.load(in);
            } catch (Exception e) {
                Logger.e("Failed to load existing session.", e);
            }
        } else {
            // Fallback
            // Load KEY_INIT_TRANSACTION_ID. If exists, then proceed migration.
            // Data is moved over and the old preferences are cleared.
            SharedPreferences oldPreferences = context.getSharedPreferences("ab_session", Context.MODE_APPEND);
            // Migration runs only if the old store has the initial transaction id key.
            if (oldPreferences.contains(KEY_INIT_TRANSACTION_ID)) {
                Logger.d("Old session file found. Migrating...");
                Map<String, ?> oldSession = oldPreferences.getAll();
                for (String k : oldSession.keySet()) {
                    // Each put stores value.toString() and schedules a save, so migrated values
                    // reach the file on the next delayed write. Null values are skipped.
                    put(k, oldSession.get(k));
                }
                // Clearing the old store keeps migration from running again on a later load.
                oldPreferences.edit().clear().apply();
            }
        }

        initialTransactionId = getString(KEY_INIT_TRANSACTION_ID, null);
        transactionId = getString(KEY_TRANSACTION_ID, null);
        simplelinkToken = getString(KEY_SIMPLELINK_TOKEN, null);
        installed = getBoolean(KEY_INSTALLED, false);

        if (transactionId != null) {
            Logger.d("TransactionId loaded : " + transactionId);

            // calculates session time
            long storedAt = getLong(KEY_STORED_AT, System.currentTimeMillis());
            // Whole days, truncated. Stored 30 h ago: 108,000,000 / 86,400,000 = 1, so the id is
            // expired. Stored 23 h ago gives 0, so it is kept.
            int daysBetween = (int) ((System.currentTimeMillis() - storedAt) / (1000 * 60 * 60 * 24));
            if (daysBetween >= 1) {
                Logger.d("Transaction exists but expired. deleting...");
                clearTransactionId();
            }
        }

        boolean initTidExist = (initialTransactionId != null && !"".equals(initialTransactionId));

        // A session that has an initial id but lacks the installed flag is marked installed.
        if (!installed && initTidExist) {
            Logger.d("Initial transaction migration.");
            installed = true;
            put(KEY_INSTALLED, true);
        }
    }

    public void put(String key, Object value) {
        // Null values are dropped, and a value equal to the stored object causes no save.
        if (value == null || value.equals(props.get(key))) {
            return;
        }

        // Everything is stored as text, and the typed getters parse it back.
        props.put(key, value.toString());
        save();
    }

    public synchronized void save() {
        // While a save is pending, later calls return at once. The pending task writes props as
        // they are when it runs, so their changes are included.
        if (saveStarted || disableOffline)
            return;

        saveStarted = true;
        JalvaToExecutor.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    SystemClock.sleep(SAVE_DELAY_IN_MS);
                    // Reset before writing, so a put during the write schedules another save.
                    saveStarted = false;
                    Logger.d("Saving session data...");
                    // Rewrites the whole file from all current props.
                    try (FileOutputStream out = new FileOutputStream(preferenceFile)) {
                        props.store(out, null);
                    }
                } catch (Exception e) {
                    Logger.e("Failed to save preferences.", e);
                }
            }
        });
    }

    public void setSimplelinkToken(String token) {
        this.simplelinkToken = token;
        put(KEY_SIMPLELINK_TOKEN, token);
        // storedAt is shared with setTransactionId, so setting either resets the one-day expiry
        // clock checked in load.
        put(KEY_STORED_AT, System.currentTimeMillis());
        Logger.d("SIMPLELINK TOKEN saved : %s", token);
    }

    public String getSimplelinkToken() {
        return simplelinkToken;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        put(KEY_TRANSACTION_ID, transactionId);
        put(KEY_STORED_AT, System.currentTimeMillis());
        // Only the first transaction id becomes the initial one.
        if (initialTransactionId == null) {
            initialTransactionId = transactionId;
            put(KEY_INIT_TRANSACTION_ID, transactionId);
        }

        // Any transaction id marks the app installed, so isFirstTime returns false from then on.
        installed = true;
        put(KEY_INSTALLED, true);

        Logger.d("TransactionId saved : %s", transactionId);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getInitialTransactionId() {
        return initialTransactionId;
    }

    public boolean hasActiveSession() {
        return (initialTransactionId != null && !"".equals(initialTransactionId));
    }

    public boolean isFirstTime() {
        return !installed;
    }

    /**
     * Drops the timestamp too. The initial id and SimpleLink token stay.
     */
    public void clearTransactionId() {
        transactionId = null;
        props.remove(KEY_TRANSACTION_ID);
        props.remove(KEY_STORED_AT);
        save();
    }

    public void delete() {
        // Clears memory and removes the file directly rather than through the delayed save.
        props.clear();
        try {
            preferenceFile.delete();
        } catch (Exception e) {
            Logger.e("Failed to remove session data", e);
        }
        simplelinkToken = null;
        initialTransactionId = null;
        transactionId = null;
        installed = false;
    }

    static void disableOffline() {
        disableOffline = true;
    }

    public String getString(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        // Integer.valueOf throws NumberFormatException if the stored text is not a number; getLong
        // behaves the same way.
        return Integer.valueOf(props.getProperty(key, String.valueOf(defaultValue)));
    }

    public long getLong(String key, long defaultValue) {
        return Long.valueOf(props.getProperty(key, String.valueOf(defaultValue)));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Boolean.valueOf gives true only for "true", ignoring case. Any other stored text reads
        // as false.
        return Boolean.valueOf(props.getProperty(key, String.valueOf(defaultValue)));
    }

}
