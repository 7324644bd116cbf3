/*
 * Mutable pair of doubles that the coordinate conversions in this package fill and return.
 */
package gian.gnomonica.SolEtUmbra;

public class AA2DCoordinate
{
    double X = 0;
    double Y = 0  ;


    //---------------------------------------------------------------------------
    AA2DCoordinate()
    {
        this.X =0;
        this.Y =0;

    }

}
