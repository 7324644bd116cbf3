/*
 * Plain holder for one set of solar time, equatorial and local horizon values.
 */
package gian.gnomonica.SolEtUmbra;

public class SunParameters {
	double JD, DeltaT;
	
	double Epsilon, Declination;
	double EoT;
	double AR;

	double GMST;
	
	// local parameters
	double Elevation;
	double Azimuth;
	double Latitude, Longitude;
}
