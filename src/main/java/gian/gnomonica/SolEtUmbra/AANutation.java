package gian.gnomonica.SolEtUmbra;

/**
 * Nutation and obliquity of the ecliptic with the abridged terms of Meeus, Astronomical
 * Algorithms, chapter 22 (0.5" in longitude, 0.1" in obliquity).
 */
public class AANutation
{
    //---------------------------------------------------------------------------
    static double T(double JD)
    {
        return (JD - 2451545.0) / 36525;
    }
    //---------------------------------------------------------------------------
    // Longitude of the Moon's ascending node, in radians
    static double Omega(double T)
    {
        return AACoordinateTransformation.DegreesToRadians(125.04452 - 1934.136261 * T + 0.0020708 * T * T + T * T * T / 450000);
    }
    //---------------------------------------------------------------------------
    // Twice the mean longitudes of the Sun and of the Moon, in radians
    static double TwoL(double T)
    {
        return 2 * AACoordinateTransformation.DegreesToRadians(280.4665 + 36000.7698 * T);
    }
    static double TwoLMoon(double T)
    {
        return 2 * AACoordinateTransformation.DegreesToRadians(218.3165 + 481267.8813 * T);
    }
    //--------------------------------------------------------------------------- ***
    // Nutation in longitude, in arcseconds
    static double NutationInLongitude(double JD)
    {
        double t = T(JD);
        double omega = Omega(t);
        return -17.20 * Math.sin(omega) - 1.32 * Math.sin(TwoL(t)) - 0.23 * Math.sin(TwoLMoon(t)) + 0.21 * Math.sin(2 * omega);
    }
    //--------------------------------------------------------------------------- ***
    // Nutation in obliquity, in arcseconds
    static double NutationInObliquity(double JD)
    {
        double t = T(JD);
        double omega = Omega(t);
        return 9.20 * Math.cos(omega) + 0.57 * Math.cos(TwoL(t)) + 0.10 * Math.cos(TwoLMoon(t)) - 0.09 * Math.cos(2 * omega);
    }
    //--------------------------------------------------------------------------- ***
    // Mean obliquity plus nutation in obliquity, in degrees
    static double TrueObliquityOfEcliptic(double JD)
    {
        double t = T(JD);
        double mean = AACoordinateTransformation.DMSToDegrees(23, 26, 21.448 - 46.8150 * t - 0.00059 * t * t + 0.001813 * t * t * t, true);
        return mean + NutationInObliquity(JD) / 3600;
    }
}
