package gian.gnomonica.SolEtUmbra;

/**
 * Difference between dynamical and universal time, from the polynomial fits to the observed and
 * extrapolated values given by Espenak and Meeus (2006).
 */
public class AADynamicalTime
{
    //--------------------------------------------------------------------------- ***
    // TD - UT in seconds; about 69 s in 2020
    static double DeltaT(double JD)
    {
        double y = 2000 + (JD - 2451545.0) / 365.25;
        double u = (y - 1820) / 100;
        double t = y - 2000;

        if (y >= 1961 && y < 1986) {
            t = y - 1975;
            return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718; }
        if (y >= 1986 && y < 2005) {
            return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t + 0.000651814 * t * t * t * t + 0.00002373599 * t * t * t * t * t; }
        if (y >= 2005 && y < 2050) {
            return 62.92 + 0.32217 * t + 0.005589 * t * t; }
        if (y >= 2050 && y < 2150) {
            return -20 + 32 * u * u - 0.5628 * (2150 - y); }
        // Long-term parabola outside the fitted years
        return -20 + 32 * u * u;
    }
}
