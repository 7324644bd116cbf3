/*
 * Converts angles between degrees, radians, hours and degree-minute-second parts, and converts sky
 * positions between the equatorial, ecliptic, horizontal and galactic frames. Each frame
 * conversion turns its inputs into radians with the static helpers. It takes the longitude-like
 * value from atan2 and the latitude-like value from asin, wraps the first into a full circle, and
 * returns both in a new AA2DCoordinate with X first. No state is kept between calls, so the
 * methods can be called in any order.
 */
package gian.gnomonica.SolEtUmbra;

public class AACoordinateTransformation
{
    //---------------------------------------------------------------------------
    // Positive selects the sign of the resulting angle
    static double DMSToDegrees(double Degrees, double Minutes, double Seconds, boolean Positive)
    {
        double degrees;

        if (Positive) {
            // The sign comes only from Positive, so 10, 30, 0 gives 10.5, or -10.5 when Positive
            // is false.
            degrees = Degrees + Minutes / 60 + Seconds / 3600; }
        else {
            degrees = -Degrees - Minutes / 60 - Seconds / 3600;
        }
        return degrees;

    }

    //--------------------------------------------------------------------------- ***
    static double RadiansToDegrees(double Radians)
    {
        // The factor is 180/π, so π radians gives 180 degrees.
        return Radians * 57.29577951308232286464772187173366546630859375;
    }

    //--------------------------------------------------------------------------- ***
    static double DegreesToRadians(double Degrees)
    {
        // The factor is π/180, the inverse of RadiansToDegrees.
        return Degrees * 0.017453292519943295;
    }
    //--------------------------------------------------------------------------- ***
    static double DegreesToHours(double Degrees)
    {
        // One hour is 15 degrees, so 360 degrees gives 24 hours.
        return Degrees / 15.0;
    }
    //--------------------------------------------------------------------------- ***
    static double HoursToDegrees(double Hours)
    {
        return Hours * 15.0;
    }
    //--------------------------------------------------------------------------- ***
    static double HoursToRadians(double Hours)
    {
        // The factor is π/12, which is 15 degrees per hour times π/180, so 6 hours gives π/2.
        return Hours * 0.26179938779914946;
    }
    //--------------------------------------------------------------------------- ***
    static double RadiansToHours(double Radians)
    {
        // The factor is 12/π hours per radian, the inverse of HoursToRadians.
        return Radians * 3.819718634205488;
    }
    //--------------------------------------------------------------------------- ***
    AA2DCoordinate Equatorial2Ecliptic(double  Alpha,double  Delta, double  Epsilon)
    {
        // Equatorial (right ascension in hours, declination) to ecliptic longitude and latitude
        double alpha =  HoursToRadians(Alpha);
        double delta =  DegreesToRadians(Delta);
        double epsilon =  DegreesToRadians(Epsilon);

        AA2DCoordinate Out = new AA2DCoordinate();

        // Worked case: Alpha 6 h and Delta 0 make the second atan2 argument cos(π/2) = 0, so the
        // longitude is 90 and the latitude below is -Epsilon.
        Out.X = RadiansToDegrees(Math.atan2(Math.sin(alpha) * Math.cos(epsilon) + Math.tan(delta) * Math.sin(epsilon), Math.cos(alpha)));

        // atan2 returns (-180, 180] degrees, and adding 360 once puts the longitude in [0, 360).
        if (Out.X < 0) {
            Out.X += 360; }

        Out.Y = RadiansToDegrees(Math.asin(Math.sin(delta )* Math.cos(epsilon) - Math.cos(delta) * Math.sin(epsilon) * Math.sin(alpha)));

        return Out;
    }
    //--------------------------------------------------------------------------- ***
    static AA2DCoordinate Ecliptic2Equatorial( double  Lambda, double  Beta, double  Epsilon)
    {
        // Ecliptic longitude and latitude to right ascension (hours) and declination
        double lambda=  DegreesToRadians(Lambda) ;
        double beta=  DegreesToRadians(Beta) ;
        double epsilon=  DegreesToRadians(Epsilon) ;
        AA2DCoordinate Out = new AA2DCoordinate();

        // The angle is already converted to hours here, so the wrap below adds 24 rather than 360.
        Out.X = RadiansToHours(Math.atan2(Math.sin(lambda) * Math.cos(epsilon) - Math.tan(beta) *Math.sin(epsilon), Math.cos(lambda)));

        if (Out.X< 0)
        {
            Out.X+= 24;
        }

        Out.Y= RadiansToDegrees(Math.asin(Math.sin(beta) * Math.cos(epsilon) + Math.cos(beta) * Math.sin(epsilon) * Math.sin(lambda)));

        return Out;
    }
    //--------------------------------------------------------------------------- ***
    AA2DCoordinate Equatorial2Horizontal(double  LocalHourAngle, double  Delta, double  Phi)
    {

        double localhourangle = HoursToRadians(LocalHourAngle);
        double delta = DegreesToRadians(Delta);
        double phi = DegreesToRadians(Phi);
        AA2DCoordinate Out = new AA2DCoordinate();

        // Azimuth counts from south toward west. At LocalHourAngle 0, Delta 0 and Phi 45, the
        // numerator is 0 and the denominator is positive, so the azimuth is 0.
        Out.X = RadiansToDegrees(Math.atan2(Math.sin(localhourangle), Math.cos(localhourangle) *Math.sin(phi) - Math.tan(delta) * Math.cos(phi)));

        if (Out.X < 0) {
            Out.X += 360; }

        // Altitude is the asin of the cosine of the zenith distance. With the same inputs it gives
        // 45.
        Out.Y = RadiansToDegrees(Math.asin(Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.cos(localhourangle)));

        return Out;
    }
    //--------------------------------------------------------------------------- ***

    AA2DCoordinate Horizontal2Equatorial(double  Azimuth, double  Altitude, double  Phi )
    {
        // Azimuth and altitude at latitude Phi to hour angle (hours) and declination

        double azimuth=DegreesToRadians(Azimuth);
        double altitude=DegreesToRadians(Altitude);
        double phi=DegreesToRadians(Phi);


        AA2DCoordinate Out=new AA2DCoordinate();

        // This inverts Equatorial2Horizontal using the same south-based azimuth. Azimuth 0 and
        // Altitude 0 at Phi 45 give hour angle 0.
        Out.X= RadiansToHours(Math.atan2(Math.sin(azimuth), Math.cos(azimuth) * Math.sin(phi) + Math.tan(altitude) * Math.cos(phi)));

        if (Out.X < 0) {
            Out.X += 24; }

        // For that case the result is asin(-cos 45°) = -45, which is the declination of the south
        // horizon point.
        Out.Y= RadiansToDegrees(Math.asin(Math.sin(phi) * Math.sin(altitude) - Math.cos(phi) * Math.cos(altitude) * Math.cos(azimuth)));

        return Out;
    }
    //--------------------------------------------------------------------------- ***
    AA2DCoordinate Equatorial2Galactic(double  Alpha, double  Delta)
    {
        // Equatorial coordinates to galactic longitude and latitude
        double alpha=  DegreesToRadians( 192.25 - HoursToDegrees(Alpha)) ;
        double delta=  DegreesToRadians(Delta) ;

        AA2DCoordinate Out=new AA2DCoordinate();

        // Alpha arrives in hours and is turned into degrees before it is subtracted, so this atan2
        // works on an angle in degrees.
        Out.X= RadiansToDegrees(Math.atan2(Math.sin(alpha),Math.cos(alpha) * Math.sin(DegreesToRadians(27.4)) - Math.tan(delta) * Math.cos(DegreesToRadians(27.4))));

        Out.X= 303 - Out.X;

        // atan2 gives (-180, 180], so 303 - X falls in [123, 483) and only the upper wrap is
        // needed. For example, X = -100 gives 403, which wraps to 43.
        if (Out.X >= 360) {
            Out.X -= 360; }

        Out.Y= RadiansToDegrees(Math.asin(Math.sin(delta) * Math.sin(DegreesToRadians(27.4)) + Math.cos(delta) * Math.cos(DegreesToRadians(27.4)) * Math.cos(alpha)));

        return Out;
    }
    //--------------------------------------------------------------------------- ***
    AA2DCoordinate Galactic2Equatorial(double Lambda, double Beta)
    {

        // Galactic longitude and latitude to right ascension (hours) and declination

        double lambda= DegreesToRadians(Lambda - 123.0) ;
        double beta= DegreesToRadians(Beta) ;

        AA2DCoordinate Out=new AA2DCoordinate();

        Out.X= RadiansToDegrees(Math.atan2(Math.sin(lambda),Math.cos(lambda) * Math.sin( DegreesToRadians(27.4)) - Math.tan(beta) * Math.cos( DegreesToRadians(27.4))));

        // The 12.25 is added in degrees before the conversion to hours, so the result of (-167.75,
        // 192.25] needs only the lower wrap to reach [0, 360).
        Out.X+=12.25;

        if (Out.X < 0) {
            Out.X += 360; }

        // The final conversion turns [0, 360) degrees into [0, 24) hours.
        Out.X = DegreesToHours(Out.X);

        Out.Y= RadiansToDegrees(Math.asin(Math.sin(beta) * Math.sin(DegreesToRadians(27.4)) + Math.cos(beta) * Math.cos(DegreesToRadians(27.4)) * Math.cos(lambda)));

        return Out;
    }
    //--------------------------------------------------------------------------- ***
    static double MapTo0To24Range(double Angle)
    {
        // The loops give a result in [0, 24], and exactly 24 is left as it is. For example, -1
        // gives 23, 50 gives 2, and 2400 takes 99 passes to reach 24.
        while (Angle < 0)
            Angle = Angle + 24;
        while ( (Angle - 24)>0)
        Angle = Angle - 24;
        return Angle;
    }
    //--------------------------------------------------------------------------- ***
    static  double MapTo0To360Range(double D)
    {
        // Values greater than 360 drop to (0, 360], and negative values rise to [0, 360). For
        // example, 720 gives 360 and -30 gives 330.
        while ( D >360)
        {
            D = D - 360;
        }
        while (D < 0)
        {
            D += 360;
        }
        return D;
    }

//--------------------------------------------------------------------------- ***

    static double PI()
    {
        // Returns Math.PI for callers that use this helper instead of the Math constant.
        return Math.PI;
    }
}
