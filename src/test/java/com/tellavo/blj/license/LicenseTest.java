/*
 * Exercises License through JUnit: its file and folder helpers, its timestamp conversions, the
 * machine UUID, and LicenseCheckUuid with the refusal messages and the name, device count and end
 * time that the check leaves behind. Before each test, System.out is redirected into a buffer so
 * that refused can read what a failed check printed; it is restored after the test. The test that
 * writes the installed licence files runs only when neither file already exists, and it deletes
 * both in a finally block.
 */
package com.tellavo.blj.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {
    // Expired test licences: the trial UUID, ACME北京, 5 devices, ends 1602592000;
    // UUID 11111111-2222-3333-4444-555555555555, Beta, 7 devices, 365 days from 1500000000.
    static final String TRIAL = "XXLG=WhoodyrEOMOlfhqvhIruWhvw>|#x%匯五>8>63>4933333333";
    static final String OTHER = "444444440555506666077770888888888888>}`O\\>:>698>4833333333";
    /**
     * This holds TRIAL from its first '>' onward, that is, the trial licence's fields without its
     * UUID part.
     */
    static final String TAIL = TRIAL.substring(TRIAL.indexOf(">"));
    static final String DIR = "/opt/lsblj/license/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new test instance for each test method, so one test's check leaves no details
     * behind for another test.
     */
    private final License license = new License();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureOut() {
        stdout = System.out;
        // Autoflush is on, so printed lines are already in the buffer when refused reads it.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    private void refused(String str, String message) {
        // The buffer is cleared so that only this check's output counts; the leading "\n" lets a
        // message that is the only output still match the suffix.
        out.reset();
        assertFalse(license.LicenseCheckUuid(str));
        assertTrue(out.toString(), ("\n" + out).endsWith("\n" + message + "\n"));
    }

    @Test
    public void filesAndFolders() {
        String dir = tmp.getRoot() + "/a/b";
        assertFalse(license.FileExist(dir));
        assertTrue(license.PathCreate(dir));
        assertTrue(license.FileCreate(dir + "/f"));
        assertTrue(license.FileExist(dir + "/f"));
        // FileCreate on an existing file still returns true, but neither helper can create below a
        // plain file or a missing folder.
        assertTrue(license.FileCreate(dir + "/f"));
        assertFalse(license.PathCreate(dir + "/f/c"));
        assertFalse(license.FileCreate(dir + "/c/f"));
    }

    @Test
    public void textFiles() {
        String file = tmp.getRoot() + "/t";
        license.WriteToFile(file, "first\nsecond");
        assertEquals("first", license.ReadFromFile(file));
        assertEquals("first", license.LicenseGetFromFile(file));
        // ReadFromFile returns only the first line; a missing file gives "" and prints "<path> not
        // exist".
        assertEquals("", license.ReadFromFile(file + "x"));
        assertEquals(file + "x not exist\n", out.toString());
    }

    @Test
    public void time() {
        String s = license.TimestampToTimestr(1602592000L);
        assertEquals(1602592000L, license.TimestrToTimestamp(s));
        // The regex splits the timestr into groups of 4, 2, 2, 2, 2 and 2 characters, which
        // TimestampToHuman must join with dashes, a space and colons.
        assertEquals(s.replaceAll("(....)(..)(..)(..)(..)(..)", "$1-$2-$3 $4:$5:$6"), license.TimestampToHuman(1602592000L));
        long now = license.GetCurrentTimestamp();
        // The two clock reads may straddle a second boundary, so a difference of one second is
        // allowed.
        assertTrue(Math.abs(license.TimestrToTimestamp(license.GetCurrentTimestr()) - now) <= 1);
    }

    @Test
    public void uuidFromDmidecode() {
        assertTrue(license.LicenseGetUuid().matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"));
    }

    @Test
    public void installedLicenceFormalBeforeTrial() {
        // The test is skipped on a machine that already has a licence, because it overwrites and
        // then deletes these files.
        assumeFalse(license.FileExist(DIR + "license") || license.FileExist(DIR + "licensetrial"));
        refused("", "License is empty");
        try {
            license.WriteToFile(DIR + "license", TRIAL);
            license.WriteToFile(DIR + "licensetrial", OTHER);
            assertEquals(TRIAL, license.UseLicenseFormalFile());
            assertEquals(OTHER, license.UseLicenseTrialFile());
            // With both files present, the formal file's content is checked; after it is deleted,
            // the trial file is checked.
            refused("", "Trial License has expired");
            new File(DIR + "license").delete();
            refused("", "License UUID error");
        } finally {
            new File(DIR + "license").delete();
            new File(DIR + "licensetrial").delete();
        }
    }

    @Test
    public void checkRefusals() {
        refused(OTHER, "License UUID error");
        // The name and device count are parsed even though the UUID check failed.
        assertEquals("Beta", license.LicenseGetName());
        assertEquals(7, license.LicenseGetDevices());
        StringBuilder mine = new StringBuilder();
        for (char c : license.LicenseGetUuid().toCharArray()) {
            // Each UUID character is shifted up by 3 and TAIL is appended, so the check passes the
            // UUID step and is then refused as an ordinary expiry.
            mine.append((char) (c + 3));
        }
        refused(mine + TAIL, "License has expired");
        // A string with only two '>'-separated fields gets a param error.
        refused("x>y", "License param error, 2");
    }

    @Test
    public void detailsAfterTrialCheck() {
        refused(TRIAL, "Trial License has expired");
        assertEquals("ACME北京", license.LicenseGetName());
        assertEquals(5, license.LicenseGetDevices());
        // The end time must match the converters in all three forms.
        assertEquals(1602592000L, license.LicenseGetEndTimestamp());
        assertEquals(license.TimestampToTimestr(1602592000L), license.LicenseGetEndTimestr());
        assertEquals(license.TimestampToHuman(1602592000L), license.LicenseGetTimestampToHuman());
    }
}
