/*
 * Holds a named Hebrew-calendar date with a type such as Yahrzeit or Birthday, loaded either from
 * server JSON or from a local row and always written in the local column layout. readFields picks
 * its key set by whether the reader is a JsonSource, while writeFields uses only the local keys.
 * shiftForLeapYear returns a copy whose day and month are moved for a target Hebrew year, using
 * JewishDate month lengths and a leap-year test. getHebrewMonth and setHebrewMonth translate
 * between the stored month number and a number with leap months folded away.
 */
package app.model;

import app.db.BaseModel;
import app.db.JsonSource;
import app.db.ModelDbHelper;
import app.db.ModelIdHelper;
import app.db.TypedReader;
import app.db.TypedWriter;

import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

import R.AppUtils;


public class HebrewDateRecord extends BaseModel implements ModelDbHelper.Persistable {
    public Integer id;
    public String name;
    public String type;
    public Integer hebrewDay;
    /**
     * Private so outside code goes through getHebrewMonth and setHebrewMonth, which remap months
     * 11 to 13; shiftForLeapYear and the persistence methods use the raw stored number.
     */
    private Integer hebrewMonth;
    public Integer hebrewYear;
    /**
     * eventFlag and isLeapYearFlag are neither read nor written by readFields or writeFields; only
     * shiftForLeapYear carries them into its copy.
     */
    public Integer eventFlag;
    public Boolean isLeapYearFlag;
    public String dateModified;
    public String dateEnglish;
    public String dateLastSynced;
    public String guid;
    public Boolean syncStatus;
    public Boolean isDeleted;

    /**
     * Days (29 or 30) in Cheshvan of the given Hebrew year.
     */
    private int cheshvanLength(int year) {
        // shiftForLeapYear consults this for stored month 7, and kislevLength for stored month 8;
        // day 1 only anchors the month so its length can be read.
        return new JewishDate(year, JewishDate.CHESHVAN, 1).getDaysInJewishMonth();
    }

    /**
     * Days (29 or 30) in Kislev of the given Hebrew year.
     */
    private int kislevLength(int year) {
        return new JewishDate(year, JewishDate.KISLEV, 1).getDaysInJewishMonth();
    }

    private boolean isLeapYear(int year) {
        // Seven years in every 19-year cycle pass this test: 5784 gives 40489 mod 19 = 0, leap;
        // 5785 gives 40496 mod 19 = 7, not leap.
        return ((year * 7 + 1) % 19) < 7;
    }

    @Override
    public void setRowId(Long rowId) {
        ModelIdHelper.setRowId(this, rowId);
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    protected void writeFields(TypedWriter writer) {
        // Keys match the non-JSON branch of readFields, so a row written here reads back through
        // that branch.
        writer.putInteger("_id", id);
        writer.writeString("name", name);
        writer.writeString("dateModified", dateModified);
        writer.writeString("dateLastSynced", dateLastSynced);
        writer.writeString("GUID", guid);
        writer.writeString("type", type);
        writer.writeString("date_english", dateEnglish);
        // The raw stored month, including the leap-month numbering produced by setHebrewMonth.
        writer.writeInteger("hebmonth", hebrewMonth);
        writer.writeInteger("hebday", hebrewDay);
        writer.writeInteger("hebyear", hebrewYear);
        writer.writeBoolean("syncStatus", syncStatus);
        writer.writeBoolean("isDeleted", isDeleted);
    }

    @Override
    protected void readFields(TypedReader reader) {
        super.readFields(reader);
        // Server JSON uses different keys and packs the Hebrew date into one string; any other
        // reader is expected to hold the local columns.
        if (reader instanceof JsonSource) {
            String dateHebrew;
            name = reader.readString("name");
            type = reader.readString("type");
            dateModified = reader.readString("date_modified");
            dateLastSynced = reader.readString("dateLastSynced");
            // The server's id becomes the GUID; the local _id and dateEnglish stay unset on this
            // path.
            guid = reader.readString("id");
            dateHebrew = reader.readString("date_hebrew");
            // date_hebrew is month/day/year, e.g. "7/30/5784" gives month 7, day 30, year 5784;
            // fewer than three parts or non-numeric parts throw.
            String[] dateArray = dateHebrew.split("/");
            hebrewMonth = Integer.valueOf(dateArray[0]);
            hebrewDay = Integer.valueOf(dateArray[1]);
            hebrewYear = Integer.valueOf(dateArray[2]);
            syncStatus = false;
            String isDeletedStr = reader.readString("is_deleted");
            // Only the exact string "Y" marks the record deleted; "N", "y" or an empty string all
            // give false.
            isDeleted = isDeletedStr.equals("Y");
        } else {
            id = reader.readInteger("_id");
            name = reader.readString("name");
            dateModified = reader.readString("dateModified");
            dateLastSynced = reader.readString("dateLastSynced");
            guid = reader.readString("GUID");
            type = reader.readString("type");
            dateEnglish = reader.readString("date_english");
            hebrewMonth = reader.readInteger("hebmonth");
            hebrewDay = reader.readInteger("hebday");
            hebrewYear = reader.readInteger("hebyear");
            syncStatus = reader.readBoolean("syncStatus");
            isDeleted = reader.readBoolean("isDeleted");
        }
    }

    /**
     * Returns a copy whose day or month is moved when it does not exist in the given Hebrew year.
     */
    public HebrewDateRecord shiftForLeapYear(int year) {
        // Field-by-field copy, so the record it is called on is never changed; the private month
        // is reachable because this is the same class.
        HebrewDateRecord shiftedHebrewDateRecord = new HebrewDateRecord();
        shiftedHebrewDateRecord.name = name;
        shiftedHebrewDateRecord.hebrewMonth = hebrewMonth;
        shiftedHebrewDateRecord.type = type;
        shiftedHebrewDateRecord.hebrewDay = hebrewDay;
        shiftedHebrewDateRecord.hebrewYear = hebrewYear;
        shiftedHebrewDateRecord.eventFlag = eventFlag;
        shiftedHebrewDateRecord.isLeapYearFlag = isLeapYearFlag;
        shiftedHebrewDateRecord.dateModified = dateModified;
        shiftedHebrewDateRecord.dateEnglish = dateEnglish;
        shiftedHebrewDateRecord.dateLastSynced = dateLastSynced;
        shiftedHebrewDateRecord.guid = guid;
        shiftedHebrewDateRecord.syncStatus = syncStatus;
        shiftedHebrewDateRecord.isDeleted = isDeleted;
        shiftedHebrewDateRecord.id = id;

        // Day 30 of month 7 may not exist in the target year, so that month's length, taken from
        // cheshvanLength, decides where the date lands.
        if (hebrewDay == 30 && hebrewMonth == 7) {
            if (AppUtils.nullSafeEquals(shiftedHebrewDateRecord.type, "Yahrzeit")) {
                // A Yahrzeit keeps day 30 when the target year's month has 30 days; otherwise it
                // moves to 8/1 if year+1's month has 30 days, else to 7/29, e.g. target 29 and
                // next year 30 gives 8/1. Since lengths are only 29 or 30, the last branch covers
                // every remaining case.
                int beforeYear = (cheshvanLength(year + 1));
                int afterYear = (cheshvanLength(year));
                if (afterYear == 30) {
                } else if (beforeYear == 30) {
                    shiftedHebrewDateRecord.hebrewMonth = 8;
                    shiftedHebrewDateRecord.hebrewDay = 1;
                } else if (beforeYear == 29) {
                    shiftedHebrewDateRecord.hebrewMonth = 7;
                    shiftedHebrewDateRecord.hebrewDay = 29;
                }
            } else if (shiftedHebrewDateRecord.type.equals("Birthday")) {
                // A Birthday on a day 30 that the target year lacks moves to the first of the next
                // month, 8/1.
                int afterYear = (cheshvanLength(year));
                if (afterYear == 29) {
                    shiftedHebrewDateRecord.hebrewMonth = 8;
                    shiftedHebrewDateRecord.hebrewDay = 1;
                }
            }
        } else if (hebrewDay == 30 && hebrewMonth == 8) {
            if (AppUtils.nullSafeEquals(shiftedHebrewDateRecord.type, "Yahrzeit")) {
                int beforeYear = (kislevLength(year + 1));
                int afterYear = (kislevLength(year));
                if (afterYear == 30) {
                } else if (beforeYear == 30) {
                    shiftedHebrewDateRecord.hebrewMonth = 9;
                    shiftedHebrewDateRecord.hebrewDay = 1;
                } else if (beforeYear == 29) {
                    shiftedHebrewDateRecord.hebrewMonth = 8;
                    shiftedHebrewDateRecord.hebrewDay = 29;
                }

            } else if (AppUtils.nullSafeEquals(shiftedHebrewDateRecord.type, "Birthday")) {
                int afterYear = (kislevLength(year));
                if (afterYear == 29) {
                    shiftedHebrewDateRecord.hebrewMonth = 9;
                    shiftedHebrewDateRecord.hebrewDay = 1;
                }
            }
        } else if (hebrewMonth == 11 && isLeapYear(year)) {
            shiftedHebrewDateRecord.hebrewMonth = 13;
            if (AppUtils.nullSafeEquals(shiftedHebrewDateRecord.type, "Yahrzeit")) {
                shiftedHebrewDateRecord.hebrewMonth = 12;
            }
        } else if ((hebrewMonth == 12 && hebrewDay != 30) || hebrewMonth == 13) {
            if (!isLeapYear(year)) {
                shiftedHebrewDateRecord.hebrewMonth = 11;
            }
        } else if (hebrewMonth == 12 && hebrewDay == 30) {
            if (!isLeapYear(year)) {
                if (AppUtils.nullSafeEquals(shiftedHebrewDateRecord.type, "Yahrzeit")) {
                    shiftedHebrewDateRecord.hebrewMonth = 10;
                } else if (AppUtils.nullSafeEquals(shiftedHebrewDateRecord.type, "Birthday")) {
                    shiftedHebrewDateRecord.hebrewMonth = 0;
                    shiftedHebrewDateRecord.hebrewDay = 1;
                }
            }
        }
        return shiftedHebrewDateRecord;
    }

    /**
     * With ignoreLeap the stored numbers fold back down, 12 to 11 and 13 to 12, undoing
     * setHebrewMonth: setHebrewMonth(11, true) stores 12 and this returns 11.
     */
    public Integer getHebrewMonth(boolean ignoreLeap) {
        Integer dbMonth = hebrewMonth;

        if (ignoreLeap) {
            if (hebrewMonth == 12) {
                dbMonth = 11;
            }
            if (hebrewMonth == 13) {
                dbMonth = 12;
            }
        }

        return dbMonth;
    }

    /**
     * Stores the month, turning 12 into 13, and 11 into 12 in a leap year.
     */
    public void setHebrewMonth(int hebrewMonth, boolean isLeapYear) {
        // 12 is turned into 13 first, so the 11 check below never sees it and a 13 passed in is
        // stored unchanged; setHebrewMonth(12, false) stores 13, read back as 12 with ignoreLeap.
        int newMonth = hebrewMonth;
        if (newMonth == 12) {
            newMonth = 13;
        }
        if (newMonth == 11 && isLeapYear) {
            newMonth = 12;
        }
        this.hebrewMonth = newMonth;
    }

}
