/*
 * Set turns a calendar date and time into a Julian day count kept in jd, and Julian returns it;
 * IsLeap is a separate leap-year test.
 */
package gian.gnomonica.SolEtUmbra;

/**
 * A calendar date and time held as a Julian day (Meeus, Astronomical Algorithms, chapter 7).
 */
public class AADate
{
    double jd = 0;

    //---------------------------------------------------------------------------
    AADate()
    {
    }
    //--------------------------------------------------------------------------- ***
    static boolean IsLeap(long Year, boolean Gregorian)
    {
        if (Gregorian) {
            return (Year % 4 == 0 && Year % 100 != 0) || Year % 400 == 0; }
        return Year % 4 == 0;
    }
    //--------------------------------------------------------------------------- ***
    // Gregorian selects the Gregorian calendar, otherwise the Julian one.
    void Set(long Year, long Month, double Day, double Hour, double Minute, double Second, boolean Gregorian)
    {
        double y = Year;
        double m = Month;
        // January and February become months 13 and 14 of the year before, so 15 February 2022 is
        // taken as y 2021, m 14.
        if (m <= 2) {
            y -= 1;
            m += 12;
        }
        double b = 0;
        if (Gregorian) {
            double a = Math.floor(y / 100);
            b = 2 - a + Math.floor(a / 4);
        }
        double d = Day + (Hour + Minute / 60 + Second / 3600) / 24;
        // For 1 January 2000, 12h, Gregorian: 2452653 + 428 + 1.5 - 13 - 1524.5 = 2451545.0.
        jd = Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }
    //--------------------------------------------------------------------------- ***
    double Julian()
    {
        return jd;
    }
}
