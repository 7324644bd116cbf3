package gian.gnomonica.SolEtUmbra;

/**
 * Splits the magnitude of an angle in degrees into degrees, minutes and seconds; callers show the
 * sign themselves. -12.5125 gives 12, 30, 45.0.
 */
public class Angle {

	int deg;
	int min;
	double sec;

	Angle(double angle) {
		SetAngle(angle);
	}

	void SetAngle(double angle) {
		// Whole seconds are rounded to a microsecond of arc first, so 12.5125 gives 45.0 and not
		// 44.99999.
		double seconds = Math.rint(Math.abs(angle) * 3600e6) / 1e6;
		deg = (int) (seconds / 3600);
		min = (int) ((seconds - deg * 3600.0) / 60);
		sec = seconds - deg * 3600.0 - min * 60.0;
	}

	int GetDeg() {
		return deg;
	}

	int GetMin() {
		return min;
	}

	double GetSec() {
		return sec;
	}
}
