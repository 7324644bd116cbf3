/*
 * One series term: amplitude, phase and frequency, fixed at construction.
 */
package gian.gnomonica.SolEtUmbra;

public class VSOP87 {
	
	double A;					//!< Amplitude
	double B;					//!< Phase
	double C;					//!< Frequency
	
	VSOP87(double A, double B, double C) {
		this.A = A;
		this.B = B;
		this.C = C;
	}
}
