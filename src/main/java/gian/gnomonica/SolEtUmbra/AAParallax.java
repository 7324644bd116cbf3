package gian.gnomonica.SolEtUmbra;

/**
 * Topocentric place of a body from its geocentric one (Meeus, Astronomical Algorithms,
 * chapters 11 and 40).
 */
public class AAParallax
{
    //--------------------------------------------------------------------------- ***
    // Alpha in hours, Delta in degrees, Distance in AU, Longitude in degrees (west positive),
    // Latitude in degrees, Height in metres above sea level. X of the result is the right
    // ascension in hours (0 to 24), Y the declination in degrees.
    static AA2DCoordinate Equatorial2Topocentric(double Alpha, double Delta, double Distance, double Longitude, double Latitude, double Height, double JD)
    {
        double phi = AACoordinateTransformation.DegreesToRadians(Latitude);
        double u = Math.atan(0.99664719 * Math.tan(phi));
        double rhoSinPhi = 0.99664719 * Math.sin(u) + Height / 6378140 * Math.sin(phi);
        double rhoCosPhi = Math.cos(u) + Height / 6378140 * Math.cos(phi);

        // Equatorial horizontal parallax: 8.794" at one AU
        double sinPi = Math.sin(AACoordinateTransformation.DegreesToRadians(8.794 / 3600)) / Distance;

        double H = AACoordinateTransformation.HoursToRadians(AASidereal.ApparentGreenwichSiderealTime(JD) - AACoordinateTransformation.DegreesToHours(Longitude) - Alpha);
        double delta = AACoordinateTransformation.DegreesToRadians(Delta);

        double denominator = Math.cos(delta) - rhoCosPhi * sinPi * Math.cos(H);
        double deltaAlpha = Math.atan2(-rhoCosPhi * sinPi * Math.sin(H), denominator);

        AA2DCoordinate Out = new AA2DCoordinate();
        Out.X = AACoordinateTransformation.MapTo0To24Range(Alpha + AACoordinateTransformation.RadiansToHours(deltaAlpha));
        Out.Y = AACoordinateTransformation.RadiansToDegrees(Math.atan2((Math.sin(delta) - rhoSinPhi * sinPi) * Math.cos(deltaAlpha), denominator));
        return Out;
    }
}
