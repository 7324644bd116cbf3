/*
 * Three 110-slot point arrays whose elements start null; the constructor sets nPoints to zero.
 */
package gian.gnomonica.SolEtUmbra;

import android.graphics.PointF;

class line {
	int nPoints = 110;
	public PointF[] points;
	public PointF[] az_el;
	public PointF[] local_az_el;
	
	line() {
		nPoints = 0;
		points = new PointF[110]; 
		az_el = new PointF[110]; 
		local_az_el = new PointF[110]; 
	}
}
