/*
 * Checks the astronomy routines against reference values: the Julian day and leap-year rules,
 * sidereal time, obliquity and Delta T, the Earth's and the sun's positions, topocentric parallax,
 * the app's own day-of-year, declination and equation-of-time formulas, and angle splitting. Each
 * assertion's tolerance is written in the routine's own unit: hours, degrees, seconds or minutes.
 */
package gian.gnomonica.SolEtUmbra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The astronomy rules the drawings rest on, against the worked examples of Meeus, Astronomical
 * Algorithms.
 */
public class AstronomyTest {

	/**
	 * The hour is decimal, with minutes and seconds set to zero. The flag true selects the
	 * Gregorian calendar, as the 1900 leap-year checks show.
	 */
	static double julian(int year, int month, int day, double hour) {
		AADate date = new AADate();
		date.Set(year, month, day, hour, 0, 0, true);
		return date.Julian();
	}

	@Test
	public void julianDayAndLeapYears() {
		// 0.81 of a day is 19.44 h, so 4.81 October 1957 gives 2436116.31.
		assertEquals(2436116.31, julian(1957, 10, 4, 0.81 * 24), 1e-6);
		// Julian days begin at noon, so 0h falls on a .5 value.
		assertEquals(2446895.5, julian(1987, 4, 10, 0), 1e-9);
		assertTrue(AADate.IsLeap(2000, true) && AADate.IsLeap(2024, true));
		// 1900 is leap only under the Julian rule (false); only the Gregorian rule skips century
		// years that are not divisible by 400.
		assertTrue(!AADate.IsLeap(1900, true) && AADate.IsLeap(1900, false) && !AADate.IsLeap(2023, true));
	}

	@Test
	public void siderealTimeObliquityAndDeltaT() {
		double jd = julian(1987, 4, 10, 0);
		// Sidereal time is in hours, so a tolerance of 0.03 seconds is written as 0.03 / 3600.
		assertEquals(13 + 10 / 60.0 + 46.135 / 3600, AASidereal.ApparentGreenwichSiderealTime(jd), 0.03 / 3600);
		assertEquals(23 + 26 / 60.0 + 36.85 / 3600, AANutation.TrueObliquityOfEcliptic(jd), 0.2 / 3600);
		double deltaT = AADynamicalTime.DeltaT(julian(2020, 1, 1, 0));
		assertTrue(deltaT > 69 && deltaT < 72);
	}

	@Test
	public void earthAndApparentSunOn1992October13() {
		double jde = 2448908.5;
		// The longitude is returned without reduction to 0 to 360, hence -43.63 rather than
		// 316.37.
		assertEquals(-43.63484796, AAEarth.EclipticLongitude(jde), 1e-8);
		assertEquals(-0.00000312, AAEarth.EclipticLatitude(jde), 1e-8);
		assertEquals(0.99760775, AAEarth.RadiusVector(jde), 1e-8);

		double longitude = AASun.ApparentEclipticLongtitude(jde);
		assertEquals(199.9061, longitude, 0.0002);
		AA2DCoordinate equatorial = AACoordinateTransformation.Ecliptic2Equatorial(longitude,
				AASun.ApparentEclipticLatitude(jde), AANutation.TrueObliquityOfEcliptic(jde));
		// X is the right ascension in hours; Y is the declination in degrees.
		assertEquals(13.22521, equatorial.X, 0.00002);
		assertEquals(-7.7839, equatorial.Y, 0.0002);
		// The equation of time here is in minutes.
		assertEquals(13.71, AAEquationOfTime.Calculate(jde), 0.01);
	}

	@Test
	public void topocentricPlaceOfMarsFromPalomar() {
		// Meeus's example 40.a: 2003 August 28, 3h17m UT; longitude 7h47m27s west, height 1706 m
		AA2DCoordinate place = AAParallax.Equatorial2Topocentric(339.530208 / 15, -15.771083, 0.37276,
				(7 + 47 / 60.0 + 27 / 3600.0) * 15, 33 + 21 / 60.0 + 22 / 3600.0, 1706, julian(2003, 8, 28, 3 + 17 / 60.0));
		// A 0.0001 degree tolerance, converted to hours because X is in hours.
		assertEquals(339.535583 / 15, place.X, 0.0001 / 15);
		assertEquals(-15.775, place.Y, 0.0001);
	}

	@Test
	public void dayOfYearDeclinationAndEquationOfTime() {
		assertEquals(1, DateTime.DayMonthToDayOfYear(1, 1));
		// 1 March gives 31 + 28 + 1 = 60, so the table counts a common year.
		assertEquals(60, DateTime.DayMonthToDayOfYear(1, 3));
		assertEquals(365, DateTime.DayMonthToDayOfYear(31, 12));

		// Callers pass the day counted from 0.
		assertEquals(-23.44, DateTime.ComputeSunDeclination(DateTime.DayMonthToDayOfYear(21, 12) - 1), 0.01);
		assertEquals(23.44, DateTime.ComputeSunDeclination(DateTime.DayMonthToDayOfYear(21, 6) - 1), 0.01);

		// Mean minus apparent time, in seconds
		assertEquals(850, DateTime.ComputeEoT(DateTime.DayMonthToDayOfYear(12, 2) - 1), 15);
		assertEquals(-985, DateTime.ComputeEoT(DateTime.DayMonthToDayOfYear(3, 11) - 1), 15);
	}

	@Test
	public void angleSplitsTheMagnitudeOfANegativeAngle() {
		// -12.5125 degrees splits as 12 degrees, then 0.5125 × 60 = 30.75 minutes, then 0.75 × 60
		// = 45 seconds. Each part is a magnitude, so the sign is not carried.
		Angle angle = new Angle(-12.5125);
		assertEquals(12, angle.GetDeg());
		assertEquals(30, angle.GetMin());
		assertEquals(45.0, angle.GetSec(), 1e-9);
	}
}
