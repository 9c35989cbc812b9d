/*
 * Derives named times from AstronomicalCalendar: rises and sets at fixed zenith angles, times a
 * number of minutes from sunrise or sunset, and times a number of temporal hours after a start.
 * Temporal hours come from one of three days: sunrise to sunset, that day widened by 72 minutes on
 * each side, or the span between the 106.1° rise and set. Any null time or unknown hour length
 * gives null.
 */
package astronomy;

import com.kosherjava.zmanim.util.GeoLocation;

import java.util.Date;

public class HalachicTimeCalendar extends AstronomicalCalendar
{
  /**
   * These are static and not final, so assigning one changes the angle for every instance.
   */
  static double angle98Point5 = 98.5D;
  static double angle99Point5 = 99.5D;
  static double angle100Point2 = 100.2D;
  static double angle100 = 100.0D;
  static double angle101 = 101.0D;
  static double angle101Point5 = 101.5D;
  static long millisPerMinute = 60000L;
  /**
   * Minutes subtracted from end light by getOffsetBeforeEndLight; 18 gives 1,080,000 ms.
   */
  private double offsetMinutes = 18.0D;

  private double getTemporalHourLength106()
  {
    return calculateTemporalHour(findRise106(), getSetAt106Point1());
  }

  private Date findRise106()
  {
    return getRiseAtAngle(106.1D);
  }

  public HalachicTimeCalendar(GeoLocation geoLocation)
  {
    super(geoLocation);
  }

  public Date getRise106()
  {
    return getRiseAtAngle(106.1D);
  }

  public Date getOffsetBeforeEndLight()
  {
    return addDoubleMillis(getEndLight(), -getOffsetMinutes() * millisPerMinute);
  }

  public double getOffsetMinutes()
  {
    return this.offsetMinutes;
  }

  public Date getNoonTime()
  {
    return getSolarNoon();
  }

  public Date getRiseAt100Point2()
  {
    return getRiseAtAngle(angle100Point2);
  }

  public Date getRiseAt100()
  {
    return getRiseAtAngle(angle100);
  }

  public Date getRiseAt101()
  {
    return getRiseAtAngle(angle101);
  }

  public Date getRiseAt101Point5()
  {
    return getRiseAtAngle(angle101Point5);
  }

  /**
   * int minutes times the long constant is computed in long; 30 gives 1,800,000 ms earlier.
   */
  public Date getMinutesBeforeSunrise(int minutes)
  {
    return addMillis(getSunrise(), -(minutes * millisPerMinute));
  }

  /**
   * With sunrise at 06:00 and sunset at 18:00 the hour is 3,600,000 ms, so this gives 12:30, and
   * the 9.5 and 10.75 forms give 15:30 and 16:45.
   */
  public Date getTemporalHour6Point5()
  {
    return addDoubleMillis(getSunrise(), getTemporalHourLengthFromSunrise() * 6.5D);
  }

  public Date getTemporalHour9Point5()
  {
    return addDoubleMillis(getSunrise(), getTemporalHourLengthFromSunrise() * 9.5D);
  }

  public Date getTemporalHour10Point75()
  {
    return addDoubleMillis(getSunrise(), getTemporalHourLengthFromSunrise() * 10.75D);
  }

  public long getTemporalHourLengthFromSunrise()
  {
    return calculateTemporalHour(getSunrise(), getSunset());
  }

  /**
   * A 06:00 to 18:00 day widens to 04:48 to 19:12, which is 14.4 hours, so each hour is 72
   * minutes.
   */
  public long getNightTemporalHourLength()
  {
    return calculateTemporalHour(getSunriseMinus72Min(), getSunsetPlus72Min());
  }

  /**
   * Uses long multiplication: Long.MIN_VALUE * 3 wraps back to Long.MIN_VALUE, so an unknown hour
   * still yields null.
   */
  public Date getTemporalHour3()
  {
    return addMillis(getSunrise(), getTemporalHourLengthFromSunrise() * 3L);
  }

  /**
   * Based on the widened day: 04:48 plus 3 × 72 minutes is 08:24, and the 4-hour form gives 09:36.
   */
  public Date getNightTemporalHour3()
  {
    return addMillis(getSunriseMinus72Min(), getNightTemporalHourLength() * 3L);
  }

  public Date getTemporalHour3From106()
  {
    return addDoubleMillis(findRise106(), getTemporalHourLength106() * 3.0D);
  }

  public Date getTemporalHour4()
  {
    return addDoubleMillis(getSunrise(), getTemporalHourLengthFromSunrise() * 4.0D);
  }

  public Date getNightTemporalHour4()
  {
    return addDoubleMillis(getSunriseMinus72Min(), getNightTemporalHourLength() * 4.0D);
  }

  public Date getTemporalHour4From106()
  {
    return addDoubleMillis(findRise106(), getTemporalHourLength106() * 4.0D);
  }

  public Date getSetAt98Point5()
  {
    return getSetAtAngle(angle98Point5);
  }

  public Date getSetAt106Point1()
  {
    return getSetAtAngle(106.1D);
  }

  public Date getSetAt96()
  {
    return getSetAtAngle(96.0D);
  }

  public Date getSunsetPlus72Min()
  {
    return addMillis(getSunset(), millisPerMinute * 72L);
  }

  public Date getSetAt99Point5()
  {
    return getSetAtAngle(angle99Point5);
  }

  public Date getSetAt106Point1Again()
  {
    return getSetAtAngle(106.1D);
  }

  public Date getSunsetPlusMinutes(long minutes)
  {
    return addMillis(getSunset(), minutes * millisPerMinute);
  }

  public void setOffsetMinutes(double offsetMinutes)
  {
    this.offsetMinutes = offsetMinutes;
  }

  public Date getSunriseMinus72Min()
  {
    return addMillis(getSunrise(), millisPerMinute * -72L);
  }
}
