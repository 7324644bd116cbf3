/*
 * Gives the Earth's heliocentric longitude, latitude and distance for a Julian day. Each public
 * method passes its tables, in rising power of tau, to Evaluate. Evaluate computes tau once, sums
 * each table with Sum and weights the k-th table by tau^k. The tables are static constants shared
 * by every call and only read here; a new array of them is built on each call. A table's position
 * in that array alone decides its power, so reordering or dropping one changes every result.
 * Longitude and latitude come out in radians, distance in astronomical units.
 */
package gian.gnomonica.SolEtUmbra;

/**
 * Heliocentric ecliptic coordinates of the Earth, referred to the mean dynamical ecliptic and
 * equinox of the date, from the truncated VSOP87 series of Meeus, Astronomical Algorithms,
 * Appendix III. Each series is the sum of A cos(B + C tau), tau in Julian millennia from J2000.
 */
public class AAEarth
{
    /**
     * Longitude terms of order tau^0. The first term has B and C zero, so it adds its A unchanged:
     * 175347046 × 10^-8 = 1.75347046 rad.
     */
    static final VSOP87[] L0 = {
        new VSOP87(175347046.0, 0, 0),
        new VSOP87(3341656.0, 4.6692568, 6283.07585),
        new VSOP87(34894.0, 4.6261, 12566.1517),
        new VSOP87(3497.0, 2.7441, 5753.3849),
        new VSOP87(3418.0, 2.8289, 3.5231),
        new VSOP87(3136.0, 3.6277, 77713.7715),
        new VSOP87(2676.0, 4.4181, 7860.4194),
        new VSOP87(2343.0, 6.1352, 3930.2097),
        new VSOP87(1324.0, 0.7425, 11506.7698),
        new VSOP87(1273.0, 2.0371, 529.691),
        new VSOP87(1199.0, 1.1096, 1577.3435),
        new VSOP87(990.0, 5.233, 5884.927),
        new VSOP87(902.0, 2.045, 26.298),
        new VSOP87(857.0, 3.508, 398.149),
        new VSOP87(780.0, 1.179, 5223.694),
        new VSOP87(753.0, 2.533, 5507.553),
        new VSOP87(505.0, 4.583, 18849.228),
        new VSOP87(492.0, 4.205, 775.523),
        new VSOP87(357.0, 2.92, 0.067),
        new VSOP87(317.0, 5.849, 11790.629),
        new VSOP87(284.0, 1.899, 796.298),
        new VSOP87(271.0, 0.315, 10977.079),
        new VSOP87(243.0, 0.345, 5486.778),
        new VSOP87(206.0, 4.806, 2544.314),
        new VSOP87(205.0, 1.869, 5573.143),
        new VSOP87(202.0, 2.458, 6069.777),
        new VSOP87(156.0, 0.833, 213.299),
        new VSOP87(132.0, 3.411, 2942.463),
        new VSOP87(126.0, 1.083, 20.775),
        new VSOP87(115.0, 0.645, 0.98),
        new VSOP87(103.0, 0.636, 4694.003),
        new VSOP87(102.0, 0.976, 15720.839),
        new VSOP87(102.0, 4.267, 7.114),
        new VSOP87(99.0, 6.21, 2146.17),
        new VSOP87(98.0, 0.68, 155.42),
        new VSOP87(86.0, 5.98, 161000.69),
        new VSOP87(85.0, 1.3, 6275.96),
        new VSOP87(85.0, 3.67, 71430.7),
        new VSOP87(80.0, 1.81, 17260.15),
        new VSOP87(79.0, 3.04, 12036.46),
        new VSOP87(75.0, 1.76, 5088.63),
        new VSOP87(74.0, 3.5, 3154.69),
        new VSOP87(74.0, 4.68, 801.82),
        new VSOP87(70.0, 0.83, 9437.76),
        new VSOP87(62.0, 3.98, 8827.39),
        new VSOP87(61.0, 1.82, 7084.9),
        new VSOP87(57.0, 2.78, 6286.6),
        new VSOP87(56.0, 4.39, 14143.5),
        new VSOP87(56.0, 3.47, 6279.55),
        new VSOP87(52.0, 0.19, 12139.55),
        new VSOP87(52.0, 1.33, 1748.02),
        new VSOP87(51.0, 0.28, 5856.48),
        new VSOP87(49.0, 0.49, 1194.45),
        new VSOP87(41.0, 5.37, 8429.24),
        new VSOP87(41.0, 2.4, 19651.05),
        new VSOP87(39.0, 6.17, 10447.39),
        new VSOP87(37.0, 6.04, 10213.29),
        new VSOP87(37.0, 2.57, 1059.38),
        new VSOP87(36.0, 1.71, 2352.87),
        new VSOP87(36.0, 1.78, 6812.77),
        new VSOP87(33.0, 0.59, 17789.85),
        new VSOP87(30.0, 0.44, 83996.85),
        new VSOP87(30.0, 2.74, 1349.87),
        new VSOP87(25.0, 3.16, 4690.48)
    };

    /**
     * Multiplied by tau in Evaluate. The leading constant 628331966747 × 10^-8 ≈ 6283.32 rad per
     * millennium is about one turn a year, the steady growth of the longitude.
     */
    static final VSOP87[] L1 = {
        new VSOP87(628331966747.0, 0, 0),
        new VSOP87(206059.0, 2.678235, 6283.07585),
        new VSOP87(4303.0, 2.6351, 12566.1517),
        new VSOP87(425.0, 1.59, 3.523),
        new VSOP87(119.0, 5.796, 26.298),
        new VSOP87(109.0, 2.966, 1577.344),
        new VSOP87(93.0, 2.59, 18849.23),
        new VSOP87(72.0, 1.14, 529.69),
        new VSOP87(68.0, 1.87, 398.15),
        new VSOP87(67.0, 4.41, 5507.55),
        new VSOP87(59.0, 2.89, 5223.69),
        new VSOP87(56.0, 2.17, 155.42),
        new VSOP87(45.0, 0.4, 796.3),
        new VSOP87(36.0, 0.47, 775.52),
        new VSOP87(29.0, 2.65, 7.11),
        new VSOP87(21.0, 5.34, 0.98),
        new VSOP87(19.0, 1.85, 5486.78),
        new VSOP87(19.0, 4.97, 213.3),
        new VSOP87(17.0, 2.99, 6275.96),
        new VSOP87(16.0, 0.03, 2544.31),
        new VSOP87(16.0, 1.43, 2146.17),
        new VSOP87(15.0, 1.21, 10977.08),
        new VSOP87(12.0, 2.83, 1748.02),
        new VSOP87(12.0, 3.26, 5088.63),
        new VSOP87(12.0, 5.27, 1194.45),
        new VSOP87(12.0, 2.08, 4694),
        new VSOP87(11.0, 0.77, 553.57),
        new VSOP87(10.0, 1.3, 6286.6),
        new VSOP87(10.0, 4.24, 1349.87),
        new VSOP87(9.0, 2.7, 242.73),
        new VSOP87(9.0, 5.64, 951.72),
        new VSOP87(8.0, 5.3, 2352.87),
        new VSOP87(6.0, 2.65, 9437.76),
        new VSOP87(6.0, 4.67, 4690.48)
    };

    /**
     * Multiplied by tau squared.
     */
    static final VSOP87[] L2 = {
        new VSOP87(52919.0, 0, 0),
        new VSOP87(8720.0, 1.0721, 6283.0758),
        new VSOP87(309.0, 0.867, 12566.152),
        new VSOP87(27.0, 0.05, 3.52),
        new VSOP87(16.0, 5.19, 26.3),
        new VSOP87(16.0, 3.68, 155.42),
        new VSOP87(10.0, 0.76, 18849.23),
        new VSOP87(9.0, 2.06, 77713.77),
        new VSOP87(7.0, 0.83, 775.52),
        new VSOP87(5.0, 4.66, 1577.34),
        new VSOP87(4.0, 1.03, 7.11),
        new VSOP87(4.0, 3.44, 5573.14),
        new VSOP87(3.0, 5.14, 796.3),
        new VSOP87(3.0, 6.05, 5507.55),
        new VSOP87(3.0, 1.19, 242.73),
        new VSOP87(3.0, 6.12, 529.69),
        new VSOP87(3.0, 0.31, 398.15),
        new VSOP87(3.0, 2.28, 553.57),
        new VSOP87(2.0, 4.38, 5223.69),
        new VSOP87(2.0, 3.75, 0.98)
    };

    /**
     * Terms of order tau^3. The constant term sits second here rather than first; the order within
     * a table does not change the sum beyond rounding.
     */
    static final VSOP87[] L3 = {
        new VSOP87(289.0, 5.844, 6283.076),
        new VSOP87(35.0, 0, 0),
        new VSOP87(17.0, 5.49, 12566.15),
        new VSOP87(3.0, 5.2, 155.42),
        new VSOP87(1.0, 4.72, 3.52),
        new VSOP87(1.0, 5.3, 18849.23),
        new VSOP87(1.0, 5.97, 242.73)
    };

    /**
     * With C zero and phase 3.142, cos is close to -1, so the first term is a constant near -114 ×
     * 10^-8.
     */
    static final VSOP87[] L4 = {
        new VSOP87(114.0, 3.142, 0),
        new VSOP87(8.0, 4.13, 6283.08),
        new VSOP87(1.0, 3.84, 12566.15)
    };

    /**
     * A single near-constant of about -1 × 10^-8, weighted by tau^5, so it matters only far from
     * J2000.
     */
    static final VSOP87[] L5 = {
        new VSOP87(1.0, 3.14, 0)
    };

    /**
     * Latitude terms of order tau^0. There is no constant term, so the latitude swings around zero
     * by at most 538 × 10^-8 rad, about 1.1 arcseconds.
     */
    static final VSOP87[] B0 = {
        new VSOP87(280.0, 3.199, 84334.662),
        new VSOP87(102.0, 5.422, 5507.553),
        new VSOP87(80.0, 3.88, 5223.69),
        new VSOP87(44.0, 3.7, 2352.87),
        new VSOP87(32.0, 4, 1577.34)
    };

    /**
     * Multiplied by tau; EclipticLatitude uses only B0 and B1.
     */
    static final VSOP87[] B1 = {
        new VSOP87(9.0, 3.9, 5507.55),
        new VSOP87(6.0, 1.73, 5223.69)
    };

    /**
     * Distance terms of order tau^0, in units of 10^-8 AU. The constant gives 1.00013989 AU, and
     * the second term varies it by ±0.0167 AU once a year, since C 6283.07585 per millennium is
     * one turn a year.
     */
    static final VSOP87[] R0 = {
        new VSOP87(100013989.0, 0, 0),
        new VSOP87(1670700.0, 3.0984635, 6283.07585),
        new VSOP87(13956.0, 3.05525, 12566.1517),
        new VSOP87(3084.0, 5.1985, 77713.7715),
        new VSOP87(1628.0, 1.1739, 5753.3849),
        new VSOP87(1576.0, 2.8469, 7860.4194),
        new VSOP87(925.0, 5.453, 11506.77),
        new VSOP87(542.0, 4.564, 3930.21),
        new VSOP87(472.0, 3.661, 5884.927),
        new VSOP87(346.0, 0.964, 5507.553),
        new VSOP87(329.0, 5.9, 5223.694),
        new VSOP87(307.0, 0.299, 5573.143),
        new VSOP87(243.0, 4.273, 11790.629),
        new VSOP87(212.0, 5.847, 1577.344),
        new VSOP87(186.0, 5.022, 10977.079),
        new VSOP87(175.0, 3.012, 18849.228),
        new VSOP87(110.0, 5.055, 5486.778),
        new VSOP87(98.0, 0.89, 6069.78),
        new VSOP87(86.0, 5.69, 15720.84),
        new VSOP87(86.0, 1.27, 161000.69),
        new VSOP87(65.0, 0.27, 17260.15),
        new VSOP87(63.0, 0.92, 529.69),
        new VSOP87(57.0, 2.01, 83996.85),
        new VSOP87(56.0, 5.24, 71430.7),
        new VSOP87(49.0, 3.25, 2544.31),
        new VSOP87(47.0, 2.58, 775.52),
        new VSOP87(45.0, 5.54, 9437.76),
        new VSOP87(43.0, 6.01, 6275.96),
        new VSOP87(39.0, 5.36, 4694),
        new VSOP87(38.0, 2.39, 8827.39),
        new VSOP87(37.0, 0.83, 19651.05),
        new VSOP87(37.0, 4.9, 12139.55),
        new VSOP87(36.0, 1.67, 12036.46),
        new VSOP87(35.0, 1.84, 2942.46),
        new VSOP87(33.0, 0.24, 7084.9),
        new VSOP87(32.0, 0.18, 5088.63),
        new VSOP87(32.0, 1.78, 398.15),
        new VSOP87(28.0, 1.21, 6286.6),
        new VSOP87(28.0, 1.9, 6279.55),
        new VSOP87(26.0, 4.59, 10447.39)
    };

    /**
     * Order tau. The 702 term has phase 3.142 and C zero, so it is a constant near -702 × 10^-8
     * AU, weighted by tau.
     */
    static final VSOP87[] R1 = {
        new VSOP87(103019.0, 1.10749, 6283.07585),
        new VSOP87(1721.0, 1.0644, 12566.1517),
        new VSOP87(702.0, 3.142, 0),
        new VSOP87(32.0, 1.02, 18849.23),
        new VSOP87(31.0, 2.84, 5507.55),
        new VSOP87(25.0, 1.32, 5223.69),
        new VSOP87(18.0, 1.42, 1577.34),
        new VSOP87(10.0, 5.91, 10977.08),
        new VSOP87(9.0, 1.42, 6275.96),
        new VSOP87(9.0, 0.27, 5486.78)
    };

    /**
     * Order tau squared.
     */
    static final VSOP87[] R2 = {
        new VSOP87(4359.0, 5.7846, 6283.0758),
        new VSOP87(124.0, 5.579, 12566.152),
        new VSOP87(12.0, 3.14, 0),
        new VSOP87(9.0, 3.63, 77713.77),
        new VSOP87(6.0, 1.87, 5573.14),
        new VSOP87(3.0, 5.47, 18849.23)
    };

    /**
     * Order tau cubed.
     */
    static final VSOP87[] R3 = {
        new VSOP87(145.0, 4.273, 6283.076),
        new VSOP87(7.0, 3.92, 12566.15)
    };

    /**
     * A single term of order tau^4, the highest power RadiusVector uses.
     */
    static final VSOP87[] R4 = {
        new VSOP87(4.0, 2.56, 6283.08)
    };

    //---------------------------------------------------------------------------
    static double Sum(VSOP87[] terms, double tau)
    {
        // Adds A cos(B + C tau) over the whole table; an empty table gives 0.
        double sum = 0;
        for (VSOP87 term : terms) {
            // C is in radians per millennium, so at tau 0 each term reduces to A cos B.
            sum += term.A * Math.cos(term.B + term.C * tau); }
        return sum;
    }
    //---------------------------------------------------------------------------
    // Series[n] is multiplied by tau^n; the sum is scaled by 10^-8.
    static double Evaluate(VSOP87[][] Series, double JD)
    {
        // Julian millennia from J2000 (JD 2451545.0). For example, JD 2451545.0 + 36525 gives tau
        // 0.1.
        double tau = (JD - 2451545.0) / 365250;
        double value = 0;
        // Holds tau^k for the k-th table, starting at 1 for the first.
        double power = 1;
        for (VSOP87[] terms : Series) {
            value += Sum(terms, tau) * power;
            // Raised after each table, so the tables must come in increasing order of power.
            power *= tau;
        }
        // Example at tau 0: power becomes 0 after the first table, so the result is the first
        // table's sum over 1e8 and all higher powers vanish.
        return value / 1e8;
    }
    //--------------------------------------------------------------------------- ***
    // Longitude in radians, not reduced to one turn
    static double EclipticLongitude(double JD)
    {
        // Six tables, powers 0 to 5; at J2000 only L0 counts, since tau is 0.
        return Evaluate(new VSOP87[][] { L0, L1, L2, L3, L4, L5 }, JD);
    }
    //--------------------------------------------------------------------------- ***
    // Latitude in radians
    static double EclipticLatitude(double JD)
    {
        // Only two latitude tables, powers 0 and 1.
        return Evaluate(new VSOP87[][] { B0, B1 }, JD);
    }
    //--------------------------------------------------------------------------- ***
    // Distance to the Sun in astronomical units
    static double RadiusVector(double JD)
    {
        // Five tables, powers 0 to 4; the R0 constant keeps the result near 1 AU.
        return Evaluate(new VSOP87[][] { R0, R1, R2, R3, R4 }, JD);
    }
}
