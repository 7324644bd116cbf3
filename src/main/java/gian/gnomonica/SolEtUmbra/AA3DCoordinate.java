/*
 * Mutable triple of doubles that start at zero and can be created only from this package.
 */
package gian.gnomonica.SolEtUmbra;

public class AA3DCoordinate  {

    double X = 0;
    double Y = 0;
    double Z = 0;

    //---------------------------------------------------------------------------
    AA3DCoordinate()
    {
        this.X = 0;
        this.Y  = 0;
        this.Z  = 0;
    }

}
