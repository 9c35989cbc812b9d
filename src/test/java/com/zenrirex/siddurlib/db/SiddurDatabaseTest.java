/*
 * Exercises the siddur content providers under Robolectric. setUp registers DB_DramebexLib under
 * the package name plus ".siddurlib", and each test then goes through the content resolver or
 * ModelDbHelper, which write and read against the DramebexTable URIs. The tests cover the shuls
 * database file that exists on disk, a location row read back with its schema defaults, and a
 * person saved once and then updated in place. They also cover HebrewDateRecord.shiftForLeapYear,
 * which moves a 30th-of-month date that is missing in the target year.
 */
package com.zenrirex.siddurlib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.db.ModelDbHelper;
import app.dramebex.DramebexTable;
import app.model.HebrewDateRecord;
import app.model.PersonRecord;

/** The siddur store (DB_DramebexLib) with the schema from sql/siddurlib_*.sql. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SiddurDatabaseTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each test gets a fresh application, so the provider has to be registered again before
        // the first resolver call. The shuls provider is registered only in the one test that uses
        // it.
        Robolectric.setupContentProvider(DB_DramebexLib.class, context.getPackageName() + ".siddurlib");
    }

    @Test
    public void shippedShulsDatabaseIsCopiedFromAssets() {
        Robolectric.setupContentProvider(DB_DramebexShuls.class, context.getPackageName() + ".siddurshuls");
        Cursor c = context.getContentResolver().query(
                android.net.Uri.parse("content://" + context.getPackageName() + ".siddurshuls/DRAMEBEX_SHULS"),
                null, null, null, null);
        // the table exists only in the shipped copy (no sql script creates it)
        assertEquals(0, c.getCount());
        c.close();
        // After the first query the database file exists under the app's database path, so the
        // provider opened a file on disk.
        assertTrue(context.getDatabasePath("dramebex_shuls.db").exists());
    }

    @Test
    public void savedLocationIsReadBack() {
        ContentValues location = new ContentValues();
        location.put("name", "Home");
        location.put("city", "Jerusalem");
        location.put("country", "IL");
        location.put("latitude", 31.7683);
        location.put("longitude", 35.2137);
        location.put("elevation", 754.0);
        location.put("timeZone", "Asia/Jerusalem");
        location.put("inIsrael", 1);
        location.put("candleLightingOffset", 40);
        location.put("GUID", "loc-1");
        // isAuto and canEdit are left out of the insert, so the values read back for them come
        // from the column defaults.
        context.getContentResolver().insert(DramebexTable.rb_location.getUri(), location);

        Cursor c = context.getContentResolver().query(DramebexTable.rb_location.getUri(), null,
                "GUID = ?", new String[]{"loc-1"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Jerusalem", c.getString(c.getColumnIndexOrThrow("city")));
        assertEquals(31.7683, c.getDouble(c.getColumnIndexOrThrow("latitude")), 1e-9);
        assertEquals(40, c.getInt(c.getColumnIndexOrThrow("candleLightingOffset")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("inIsrael")));
        // isAuto / canEdit take the schema defaults
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("isAuto")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("canEdit")));
        c.close();
    }

    @Test
    public void misheberachNameIsSavedAndUpdated() {
        ModelDbHelper helper = new ModelDbHelper(DramebexTable.misheberach.getUri());
        PersonRecord person = new PersonRecord();
        person.firstName = "Yosef";
        person.motherName = "Rachel";
        person.gender = "M";
        person.guid = "m-1";
        person.isPublic = false;
        // save returns the new row id and also writes it into person.id. That id is what turns the
        // second save into an update instead of an insert.
        Long rowId = helper.save(context, person);
        assertTrue(rowId != null && rowId > 0);
        assertEquals(Integer.valueOf(rowId.intValue()), person.id);

        // saving again with its id updates the same row
        person.motherName = "Leah";
        helper.save(context, person);

        ArrayList people = helper.queryOrdered(PersonRecord.class, context, null);
        // A size of 1 proves that the second save changed the existing row rather than adding one.
        assertEquals(1, people.size());
        PersonRecord read = (PersonRecord) people.get(0);
        // The display name is the first name, "Ben" and the mother's name. It picks up the updated
        // mother's name, and both flag values give the same text for this record.
        assertEquals("Yosef Ben Leah", read.getDisplayName(false));
        assertEquals("Yosef Ben Leah", read.getDisplayName(true));
        assertEquals("m-1", read.guid);
    }

    @Test
    public void luachEventMovesOffAMissingCheshvan30() {
        // Cheshvan has 30 days in 5785, 29 in 5781, 5782 and 5784
        HebrewDateRecord yahrzeit = new HebrewDateRecord();
        yahrzeit.name = "Yahrzeit";
        yahrzeit.type = "Yahrzeit";
        yahrzeit.hebrewDay = 30;
        // Months count from Nisan as 0, so 7 is Cheshvan and 8 is Kislev. The second argument
        // picks the first Adar, as the birthday test below shows.
        yahrzeit.setHebrewMonth(7, false);
        yahrzeit.hebrewYear = 5780;
        new ModelDbHelper(DramebexTable.luach.getUri()).save(context, yahrzeit);
        // The record is read back through the helper so that the shift runs on a stored copy. The
        // month check below shows that the month survives the round trip.
        HebrewDateRecord stored = (HebrewDateRecord) new ModelDbHelper(DramebexTable.luach.getUri())
                .queryOrdered(HebrewDateRecord.class, context, null).get(0);
        assertEquals(Integer.valueOf(7), stored.getHebrewMonth(false));

        HebrewDateRecord in5785 = stored.shiftForLeapYear(5785);
        // 5785 has a 30th of Cheshvan, so the day and month are unchanged.
        assertEquals(Integer.valueOf(30), in5785.hebrewDay);
        assertEquals(Integer.valueOf(7), in5785.getHebrewMonth(false));

        // no 30 Cheshvan in 5784, but there is one in 5785: moves to 1 Kislev
        HebrewDateRecord in5784 = stored.shiftForLeapYear(5784);
        assertEquals(Integer.valueOf(1), in5784.hebrewDay);
        assertEquals(Integer.valueOf(8), in5784.getHebrewMonth(false));

        // no 30 Cheshvan in 5781 nor in 5782: stays in Cheshvan, on the 29th
        HebrewDateRecord in5781 = stored.shiftForLeapYear(5781);
        assertEquals(Integer.valueOf(29), in5781.hebrewDay);
        assertEquals(Integer.valueOf(7), in5781.getHebrewMonth(false));
    }

    @Test
    public void birthdayOn30AdarIMovesTo1NisanInACommonYear() {
        // 5784 is a leap year, 5785 has no Adar I
        HebrewDateRecord birthday = new HebrewDateRecord();
        birthday.type = "Birthday";
        birthday.hebrewDay = 30;
        birthday.setHebrewMonth(11, true);
        birthday.hebrewYear = 5784;

        HebrewDateRecord in5785 = birthday.shiftForLeapYear(5785);
        assertEquals(Integer.valueOf(1), in5785.hebrewDay);
        assertEquals(Integer.valueOf(0), in5785.getHebrewMonth(false));
    }
}
