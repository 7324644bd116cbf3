package gian.gnomonica.SolEtUmbra;

/**
 * Day of year, sun declination and equation of time for a day of a common year, computed for
 * that day of 2022 at 12h UT.
 */
public class DateTime {

	static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

	// 1 January gives 1 and 31 December gives 365; February always has 28 days.
	static int DayMonthToDayOfYear(int day, int month) {
		return DAYS_BEFORE_MONTH[month - 1] + day;
	}

	// dayOfYear counts from 0 (1 January), as the callers pass it; 2459581.0 is 1 January 2022,
	// 12h. Apparent declination of the sun in degrees.
	static double ComputeSunDeclination(int dayOfYear) {
		double JDE = 2459581.0 + dayOfYear;
		return AACoordinateTransformation.Ecliptic2Equatorial(AASun.ApparentEclipticLongtitude(JDE),
				AASun.ApparentEclipticLatitude(JDE), AANutation.TrueObliquityOfEcliptic(JDE)).Y;
	}

	// Mean minus apparent solar time in seconds, so apparent time is mean time minus this value:
	// about +840 in mid-February and -980 in early November.
	static double ComputeEoT(int dayOfYear) {
		return -60.0 * AAEquationOfTime.Calculate(2459581.0 + dayOfYear);
	}
}
