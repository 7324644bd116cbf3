package gian.gnomonica.SolEtUmbra;

/**
 * Equation of time (Meeus, Astronomical Algorithms, chapter 28).
 */
public class AAEquationOfTime
{
    //--------------------------------------------------------------------------- ***
    // Apparent minus mean solar time, in minutes: about +13.7 on 13 October
    static double Calculate(double JD)
    {
        double rho = (JD - 2451545.0) / 365250;
        // Mean longitude of the Sun, in degrees
        double L0 = 280.4664567 + 360007.6982779 * rho + 0.03032028 * rho * rho + rho * rho * rho / 49931
                - rho * rho * rho * rho / 15300 - rho * rho * rho * rho * rho / 2000000;
        double epsilon = AANutation.TrueObliquityOfEcliptic(JD);
        AA2DCoordinate equatorial = AACoordinateTransformation.Ecliptic2Equatorial(AASun.ApparentEclipticLongtitude(JD),
                AASun.ApparentEclipticLatitude(JD), epsilon);
        double E = L0 - 0.0057183 - AACoordinateTransformation.HoursToDegrees(equatorial.X)
                + AANutation.NutationInLongitude(JD) / 3600 * Math.cos(AACoordinateTransformation.DegreesToRadians(epsilon));
        // Brought into -180..180 degrees before the conversion to minutes (4 per degree)
        E = E % 360;
        if (E > 180) {
            E -= 360; }
        if (E < -180) {
            E += 360; }
        return E * 4;
    }
}
