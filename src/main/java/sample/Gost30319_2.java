/*
 * Computes a ratio z / zc for a gas mixture from temperature t, pressure p, rost and two fractions
 * xa and xy. It mixes temperature-dependent coefficients into Bm and Cm and scales them by b. It
 * then takes a closed-form root of a cubic for z, and zc, derived from the same inputs, is the
 * divisor.
 */
package sample;

public class Gost30319_2 {
	
    public static Double CalcKsgf(double t, double p, double rost, double xa, double xy) {
	    double T = t;
        double b = 1000 * p / (2.7715 * T);

        double zc = 1 - Math.pow(0.0741 * rost - 0.0060 - 0.0630 * xa - 0.0575 * xy, 2);

        double Mm = 24.05525 * zc * rost;
        double xe = 1 - xa - xy;
        // xe is the fraction left after xa and xy; when xa + xy = 1 it is zero and Me becomes
        // infinite or NaN.
        double Me = (24.05525 * zc * rost - 28.0135 * xa - 44.0100 * xy) / xe;
        double He = 128.64 + 47.479 * Me;

        double B1 =
           -0.42546800 + 0.0028650000000000004 * T - 0.00000462073000 * T * T +
           (0.00087711800 - 0.00000556281000 * T + 0.00000000881514000 * T * T) * He +
           (-0.00000082474700 + 0.00000000431436000 * T - 0.00000000000608319000 * T * T) * He * He;
        
        double B2 =-0.14460000 + 0.00074091000 * T - 0.00000091195000 * T * T;
        double B23 = -0.33969300 + 0.00161176000 * T - 0.00000204429000 * T * T;
        double B3 = -0.86834000 + 0.00403760000 * T - 0.00000516570000 * T * T;
        double C1 =
           -0.30248800 + 0.00195861000 * T - 0.00000316302000 * T * T +
           (0.00064642200 - 0.00000422876000 * T + 0.00000000688157000 * T * T) * He +
           (-0.00000033280500 + 0.00000000223160000 * T - 0.00000000000367713000 * T * T) * He * He;
        double C2 = 0.00784980000 - 0.00003989500 * T + 0.00000006118700 * T * T;
        double C3 = 0.00205130000 + 0.00003488800 * T - 0.00000008370300 * T * T;
        double C223 = 0.00552066000 - 0.00001686090 * T + 0.00000001571690 * T * T;
        double C233 = 0.00358783000 + 0.00000806674 * T - 0.00000003257980 * T * T;
        double Bstar = 0.72000000 + 0.00001875 * Math.pow(320 - T, 2);
        double Cstar = 0.92000000 + 0.00130000 * (T - 270);
        // Bm and Cm weight the coefficients by second- and third-order products of xe, xa and xy;
        // the square root and cube roots yield NaN for negative arguments.
        double Bm = xe * xe * B1 + xe * xa * Bstar * (B1 + B2) - 1.73000000 * xe * xy * Math.sqrt(B1 * B3) + xa * xa * B2 + 2 * xa * xy * B23 + xy * xy * B3;
        double Cm = xe * xe * xe * C1 + 3 * xe * xe * xa * Cstar * Math.pow(C1 * C1 * C2, 1.0 / 3.0) + 2.76000000 * xe * xe * xy * Math.pow(C1 * C1 * C3, 1.0 / 3.0) + 3 * xe * xa * xa * Cstar * Math.pow(C1 * C2 * C2, 1.0 / 3.0) + 6.60000000 * xe * xa * xy * Math.pow(C1 * C2 * C3, 1.0 / 3.0) + 2.76000000 * xe * xy * xy * Math.pow(C1 * C3 * C3, 1.0 / 3.0) + xa * xa * xa * C2 + 3 * xa * xa * xy * C223 + 3 * xa * xy * xy * C233 + xy * xy * xy * C3;

        double B0 = b * Bm;
        double C0 = b * b * Cm; 

        double A1 = 1 + B0;
        double A0 = 1 + 1.5 * (B0 + C0);
        // When A0 squared is below A1 cubed the square root is NaN. Worked case: p = 0 makes b, B0
        // and C0 zero, so A0 = A1 = 1, A2 = 1, z = (1 + 1 + 1) / 3 = 1, and the method returns 1 /
        // zc.
        double A2 = Math.pow(A0 - Math.sqrt(Math.pow(A0, 2) - Math.pow(A1, 3)), 1.0 / 3.0);
        double z = 0;
        if (A2 != 0) {
            z = (1 + A2 + (A1 / A2)) / 3;
        }

        // A zero zc returns 0.0 instead of dividing.
        if (zc != 0) {
            return z / zc;
        } else {
            return 0.0;
        }

    }
    
}
