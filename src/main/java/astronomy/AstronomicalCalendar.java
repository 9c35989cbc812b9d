/*
 * Turns a KosherJava calculator's fractional UTC hours into Dates for the day and place held by a
 * Calendar and a GeoLocation. Each getter asks the calculator for hours at a zenith angle, and
 * getTimeAtHours places them in local time on the calendar's date. advanceOneDay then moves a
 * setting time a day forward when it is not after its matching rise. A temporal hour is one
 * twelfth of the span between two times, with Long.MIN_VALUE standing for an unknown span, and
 * addMillis turns that value or a null start into null. setGeoLocation keeps the calendar's time
 * zone equal to the location's.
 */
package astronomy;

import com.kosherjava.zmanim.util.AstronomicalCalculator;
import com.kosherjava.zmanim.util.GeoLocation;

import hebrew.calendar.CalendarFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public abstract class AstronomicalCalendar
  implements Cloneable
{
  private Calendar calendar;
  private GeoLocation geoLocation;
  private AstronomicalCalculator calculator;

  /**
   * Clones the calendar so adding a day does not move the date the calendar holds; field 5 is
   * Calendar.DATE. A null time or reference returns the time unchanged. For example, a set mapped
   * to 00:30 on the calendar's date, with a rise at 05:00, becomes 00:30 on the next date.
   */
  private Date advanceOneDay(Date date, Date referenceDate)
  {
    // a set time that is not after the reference time belongs to the following day
    if ((date != null) && (referenceDate != null) && (referenceDate.compareTo(date) >= 0)) {
      Calendar calendar = (Calendar)getCalendar().clone();
      calendar.setTime(date);
      calendar.add(5, 1);
      date = calendar.getTime();
    }
    return date;
  }

  /**
   * Adds the raw offset, plus DST savings when the calendar's current time is in daylight time.
   * For UTC+2 with one hour of DST, 3.5 becomes 6.5. DST is judged at the calendar's time; it
   * decides only the local day a time falls on, as getTimeAtHours reads the hours back with it.
   */
  private double getTimeZoneOffsetHours(double hours)
  {
    return hours + getCalendar().getTimeZone().getRawOffset() / 3600000.0D + (getCalendar().getTimeZone().inDaylightTime(getCalendar().getTime()) ? getCalendar().getTimeZone().getDSTSavings() / 3600000.0D : 0);
  }

  /**
   * setCalendar must run before setGeoLocation, because setGeoLocation writes the location's time
   * zone into the calendar.
   */
  public AstronomicalCalendar(GeoLocation geoLocation)
  {
    setCalendar(CalendarFactory.getCalendarForZone(geoLocation.getTimeZone()));
    setGeoLocation(geoLocation);
    setCalculator(AstronomicalCalculator.getDefault());
  }

  public AstronomicalCalculator getCalculator()
  {
    return this.calculator;
  }

  public Calendar getCalendar()
  {
    return this.calendar;
  }

  /**
   * Also copies the location, calendar and calculator, so changing the clone's date does not
   * affect this object.
   */
  @Override
  public Object clone()
  {
    AstronomicalCalendar astronomicalCalendar = null;
    try
    {
      astronomicalCalendar = (AstronomicalCalendar)super.clone();
    }
    catch (CloneNotSupportedException ignored) {
    }
    astronomicalCalendar.setGeoLocation((GeoLocation)getGeoLocation().clone());
    astronomicalCalendar.setCalendar((Calendar)getCalendar().clone());
    astronomicalCalendar.setCalculator((AstronomicalCalculator)getCalculator().clone());
    return astronomicalCalendar;
  }

  /**
   * Returns null for NaN hours; otherwise takes YEAR, MONTH and DATE from the calendar, then sets
   * HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
   */
  protected Date getTimeAtHours(double hours)
  {
    Date date;
    if (Double.isNaN(hours)) {
      date = null;
    }
    else {
      // shift UTC hours to local time, then split into hour, minute, second and millisecond
      hours = (getTimeZoneOffsetHours(hours) + 240.0D) % 24.0D;
      // local hours by the offset above, so they are read back with that same offset: the result
      // is the computed moment, also on a day the clocks change (a zone's own rules would not)
      Calendar prototype = Calendar.getInstance(new SimpleTimeZone((int) Math.round(getTimeZoneOffsetHours(0) * 3600000), ""));
      // clear() zeroes every field first, so only the values set below define the moment.
      prototype.clear();
      prototype.set(1, getCalendar().get(1));
      prototype.set(2, getCalendar().get(2));
      prototype.set(5, getCalendar().get(5));
      // Adding 240 before the modulo keeps the value non-negative for offsets down to -240 hours.
      // UTC 22.5 at an offset of +2 gives 264.5 % 24 = 0.5, which is 00:30 on the calendar's date.
      // Truncation then splits 6.5125 hours into 6 h, 30 min, 45 s and 0 ms.
      int hours_ = (int)hours;
      double minr = (hours - hours_) * 60.0D;
      int min_ = (int)minr;
      double secr = (minr - min_) * 60.0D;
      int sec_ = (int)secr;
      int milli_ = (int)((secr - sec_) * 1000.0D);
      prototype.set(11, hours_);
      prototype.set(12, min_);
      prototype.set(13, sec_);
      prototype.set(14, milli_);
      date = prototype.getTime();
    }
    return date;
  }

  public GeoLocation getGeoLocation()
  {
    return this.geoLocation;
  }

  /**
   * Two objects are equal when calendar, location and calculator are all equal. hashCode combines
   * the same three, each step computing result = 38 * result + part.
   */
  @Override
  public boolean equals(Object object)
  {
    boolean result;
    if (this == object)
      result = true;
    else if ((object instanceof AstronomicalCalendar)) {
      AstronomicalCalendar rhs = (AstronomicalCalendar)object;
      result = getCalendar().equals(rhs.getCalendar())
          && getGeoLocation().equals(rhs.getGeoLocation())
          && getCalculator().equals(rhs.getCalculator());
    } else {
      result = false;
    }
    return result;
  }

  /**
   * Uses zenith 90 with the elevation flag false. Returns null when the calculator gives NaN, as
   * it does when the sun does not reach that zenith that day.
   */
  public Date getSunrise()
  {
    double sunrise = getUtcSunriseHours(90.0D);
    if (Double.isNaN(sunrise)) {
      return null;
    }
    else {
      return getTimeAtHours(sunrise);
    }
  }

  /**
   * Checked against getSunrise, so a set mapped before the rise on the same date moves to the next
   * day.
   */
  public Date getSunset()
  {
    double sunset = getUtcSunsetHours(90.0D);
    if (Double.isNaN(sunset)) {
      return null;
    }
    else {
      return advanceOneDay(getTimeAtHours(sunset), getSunrise());
    }
  }

  @Override
  public int hashCode()
  {
    int seed = 37;
    int result = 629 + getClass().hashCode();
    result += seed * result + getCalendar().hashCode();
    result += seed * result + getGeoLocation().hashCode();
    result += seed * result + getCalculator().hashCode();
    return result;
  }

  /**
   * Begin light plus six temporal hours is the midpoint of begin and end light: 06:00 and 18:00
   * give a 1 h temporal hour and noon at 12:00. The sentinel Long.MIN_VALUE times 6.0 casts back
   * to Long.MIN_VALUE, so addMillis returns null.
   */
  public Date getSolarNoon()
  {
    long halfDay = (long)(getTemporalHour() * 6.0D);
    return addMillis(getBeginLight(), halfDay);
  }

  /**
   * Uses the same zenith as getSunrise but with the elevation flag true; getEndLight is its pair.
   */
  public Date getBeginLight()
  {
    double sunrise = getUtcBeginLightHours(90.0D);
    if (Double.isNaN(sunrise))
      return null;
    return getTimeAtHours(sunrise);
  }

  public Date getRiseAtAngle(double degrees)
  {
    double sunrise = getUtcBeginLightHours(degrees);
    Date date;
    if (Double.isNaN(sunrise)) {
      date = null;
    }
    else {
      date = getTimeAtHours(sunrise);
    }
    return date;
  }

  public Date getEndLight()
  {
    double sunset = getUtcEndLightHours(90.0D);
    if (Double.isNaN(sunset))
      return null;
    return advanceOneDay(getTimeAtHours(sunset), getBeginLight());
  }

  /**
   * Checked against the rise at the same angle.
   */
  public Date getSetAtAngle(double degrees)
  {
    double sunset = getUtcEndLightHours(degrees);
    if (Double.isNaN(sunset)) {
      return null;
    }
    return advanceOneDay(getTimeAtHours(sunset), getRiseAtAngle(degrees));
  }

  public long getTemporalHour()
  {
    return calculateTemporalHour(getBeginLight(), getEndLight());
  }

  /**
   * Integer division truncates: 06:00 to 18:00 is 43,200,000 ms, which gives 3,600,000.
   */
  public long calculateTemporalHour(Date startOfDay, Date endOfDay)
  {
    long temporalHour;
    if ((startOfDay == null) || (endOfDay == null)) {
      temporalHour = -9223372036854775808L;
    }
    else
      temporalHour = (endOfDay.getTime() - startOfDay.getTime()) / 12L;
    return temporalHour;
  }

  /**
   * Truncates toward zero. A sentinel scaled by a positive factor falls outside the long range,
   * and the cast clamps it back to Long.MIN_VALUE, so the result stays null.
   */
  public Date addDoubleMillis(Date startTime, double offset)
  {
    return addMillis(startTime, (long)offset);
  }

  /**
   * Long.MIN_VALUE is read as the unknown-span sentinel, not as a real offset.
   */
  public Date addMillis(Date startTime, long offset)
  {
    Date time;
    if ((startTime == null) || (offset == -9223372036854775808L)) {
      time = null;
    }
    else
    {
      time = new Date(startTime.getTime() + offset);
    }
    return time;
  }

  public double getUtcSunriseHours(double degrees)
  {
    return getCalculator().getUTCSunrise(getCalendar(), getGeoLocation(), degrees, false);
    }

  public double getUtcSunsetHours(double degrees)
  {
    return getCalculator().getUTCSunset(getCalendar(), getGeoLocation(), degrees, false);
  }

  public double getUtcBeginLightHours(double degrees)
  {
    return getCalculator().getUTCSunrise(getCalendar(), getGeoLocation(), degrees, true);
    }

  @Override
  public String toString()
  {
    // KosherJava's ZmanimFormatter only formats its own calendar class, so a plain summary here
    return getClass().getSimpleName() + "[" + getGeoLocation().getLocationName() + ", "
        + getCalendar().getTime() + ", " + getCalculator().getCalculatorName() + "]";
  }

  public double getUtcEndLightHours(double degrees)
  {
    return getCalculator().getUTCSunset(getCalendar(), getGeoLocation(), degrees, true);
  }

  public void setCalculator(AstronomicalCalculator calculator)
  {
    this.calculator = calculator;
  }

  /**
   * While the constructor runs, the location is still null, so setGeoLocation sets the zone
   * instead.
   */
  public void setCalendar(Calendar calendar)
  {
    this.calendar = calendar;
    if (getGeoLocation() != null)
      getCalendar().setTimeZone(getGeoLocation().getTimeZone());
  }

  public void setGeoLocation(GeoLocation geoLocation)
  {
    this.geoLocation = geoLocation;
    getCalendar().setTimeZone(geoLocation.getTimeZone());
  }
}
