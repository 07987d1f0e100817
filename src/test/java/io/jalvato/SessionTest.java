/*
 * Tests the persisted Session: saving and reloading, closing the file, deletion, dropping a stale
 * transaction id, and moving values from the older SharedPreferences store into the session file.
 * Session.init reloads from the ab_session file in the no-backup directory. A test can therefore
 * write that file in Properties format and call init to see how it is read.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

public class SessionTest extends StatsServerTest {
    private File sessionFile() {
        return new File(app.getNoBackupFilesDir(), "ab_session");
    }

    /** How many of this process's file descriptors are open on the session file. */
    private int openDescriptors() throws Exception {
        // toRealPath resolves any links in the path, so it compares equal to the targets the
        // descriptor links point at.
        Path session = sessionFile().toPath().toRealPath();
        int open = 0;
        // Each entry in /proc/self/fd is a symbolic link to the file that descriptor has open, so
        // this count needs a system with /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor closed between listing and reading makes readSymbolicLink throw,
                // and it is then simply not counted.
                open += session.equals(Files.readSymbolicLink(fd.toPath())) ? 1 : 0;
            } catch (Exception closedMeanwhile) {
            }
        }
        return open;
    }

    @Test
    public void savesReloadsAndDeletes() throws Exception {
        // On a fresh session, setting the transaction id also sets the initial one, as the asserts
        // below show.
        Session.getCurrent().setTransactionId("tx-1");
        // Saves run in the background; reload until the last put has reached the file.
        for (int tries = 0; tries < 100; tries++) {
            Thread.sleep(100);
            // Each try reloads the current session from the file, and isFirstTime turns false once
            // the saved values are there. The loop allows 100 tries of 100 ms, ten seconds in all.
            Session.init(app);
            if (!Session.getCurrent().isFirstTime()) break;
        }

        Session session = Session.getCurrent();
        assertEquals("tx-1", session.getTransactionId());
        assertEquals("tx-1", session.getInitialTransactionId());
        assertFalse(session.isFirstTime());
        // Loads and saves close the file; wait out a save still in progress.
        for (int tries = 0; tries < 20 && openDescriptors() > 0; tries++) {
            // Allows up to 20 waits of 100 ms, two seconds in all, before the count must be zero.
            Thread.sleep(100);
        }
        assertEquals(0, openDescriptors());

        // delete removes the file and clears the in-memory values, so the session counts as
        // first-time again.
        session.delete();
        assertFalse(sessionFile().exists());
        assertNull(session.getTransactionId());
        assertTrue(session.isFirstTime());
    }

    @Test
    public void dropsTransactionIdOlderThanADay() throws Exception {
        Properties saved = new Properties();
        saved.setProperty("initialTransactionId", "tx-old");
        saved.setProperty("transactionId", "tx-old");
        // This is 30 hours ago: 30 × 60 × 60 × 1000 = 108,000,000 ms.
        saved.setProperty("storedAt", String.valueOf(System.currentTimeMillis() - 30L * 60 * 60 * 1000));
        saved.store(new FileOutputStream(sessionFile()), null);

        Session.init(app);

        // Only the current transaction id expires, and the initial one stays.
        assertNull(Session.getCurrent().getTransactionId());
        assertEquals("tx-old", Session.getCurrent().getInitialTransactionId());
    }

    @Test
    public void migratesOldPreferencesOnce() {
        SharedPreferences old = app.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are stored before init reads them.
        old.edit().putString("initialTransactionId", "tx-0").putString("SIMPLELINK_TOKEN", "spring").commit();

        Session.init(app);

        assertEquals("tx-0", Session.getCurrent().getInitialTransactionId());
        assertEquals("spring", Session.getCurrent().getSimplelinkToken());
        assertFalse(Session.getCurrent().isFirstTime());
        // The old preferences are emptied, so a later init cannot migrate them again.
        assertTrue(old.getAll().isEmpty());
    }
}
