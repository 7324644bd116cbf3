package gian.gnomonica.SolEtUmbra;

/**
 * Sidereal time at Greenwich (Meeus, Astronomical Algorithms, chapter 12).
 */
public class AASidereal
{
    //--------------------------------------------------------------------------- ***
    // Mean sidereal time corrected by the nutation in right ascension, in hours (0 to 24)
    static double ApparentGreenwichSiderealTime(double JD)
    {
        double T = (JD - 2451545.0) / 36525;
        double mean = 280.46061837 + 360.98564736629 * (JD - 2451545.0) + 0.000387933 * T * T - T * T * T / 38710000;
        double epsilon = AACoordinateTransformation.DegreesToRadians(AANutation.TrueObliquityOfEcliptic(JD));
        double apparent = mean + AANutation.NutationInLongitude(JD) * Math.cos(epsilon) / 3600;
        return AACoordinateTransformation.MapTo0To24Range(AACoordinateTransformation.DegreesToHours(apparent % 360));
    }
}
