package gian.gnomonica.SolEtUmbra;

/**
 * Apparent geocentric position of the Sun from the Earth's VSOP87 position, in the FK5 system
 * (Meeus, Astronomical Algorithms, chapter 25).
 */
public class AASun
{
    //---------------------------------------------------------------------------
    // Geometric longitude of the Sun referred to the mean equinox of the date, in degrees
    static double GeometricEclipticLongitude(double JD)
    {
        return AACoordinateTransformation.MapTo0To360Range(AACoordinateTransformation.RadiansToDegrees(AAEarth.EclipticLongitude(JD)) % 360 + 180);
    }
    //---------------------------------------------------------------------------
    // Longitude λ' of the FK5 correction, in radians
    static double LambdaPrime(double JD)
    {
        double T = (JD - 2451545.0) / 36525;
        return AACoordinateTransformation.DegreesToRadians(GeometricEclipticLongitude(JD) - 1.397 * T - 0.00031 * T * T);
    }
    //--------------------------------------------------------------------------- ***
    // Corrected for nutation and aberration, in degrees (0 to 360)
    static double ApparentEclipticLongtitude(double JD)
    {
        double fk5 = -0.09033;
        double aberration = -20.4898 / AAEarth.RadiusVector(JD);
        return AACoordinateTransformation.MapTo0To360Range(GeometricEclipticLongitude(JD) + (fk5 + AANutation.NutationInLongitude(JD) + aberration) / 3600);
    }
    //--------------------------------------------------------------------------- ***
    // In degrees
    static double ApparentEclipticLatitude(double JD)
    {
        double lambdaPrime = LambdaPrime(JD);
        double fk5 = 0.03916 * (Math.cos(lambdaPrime) - Math.sin(lambdaPrime));
        return -AACoordinateTransformation.RadiansToDegrees(AAEarth.EclipticLatitude(JD)) + fk5 / 3600;
    }
}
