package com.ralrotro.layout.java.util;

/**
 * Minimises a convex quadratic over variables that must keep given minimum distances:
 * <pre>
 *   sum diag[i] x[i]^2 + sum_{k<t} weight[k] x[a[k]] x[b[k]] + sum linear[i] x[i]
 *   subject to x[right[j]] - x[left[j]] &gt;= gap[j] for j &lt; m
 * </pre>
 * The objective is often only positive semidefinite (the layouts are free to shift), so the
 * method moves a variable only as far as the objective and the constraints ask: an augmented
 * Lagrangian whose inner problems are solved by exact coordinate descent, starting from the
 * given x. On infeasible constraints it stops after a fixed number of rounds with its best effort.
 */
public class QuadraticSolver {

    // Caps that keep infeasible or badly scaled input from running forever.
    private static final int MAXIMUM_ROUNDS = 200;
    private static final int MAXIMUM_SWEEPS = 500;

    /**
     * x is both the starting point and the result. The term arrays may be null when t is 0.
     * tolerance1 bounds the last move of a variable and tolerance2 the remaining constraint
     * violation; both are tightened a thousandfold so results meet the gaps closely. A separation
     * with left == right cannot hold for a positive gap and is ignored.
     */
    public void minimize(int n, double[] x, int t, int[] termFirst, int[] termSecond, double[] termWeight,
                         double[] diagonal, double[] linear, int m, int[] left, int[] right, double[] gap,
                         double tolerance1, double tolerance2) {
        if (n <= 0) {
            return;
        }
        double moveTolerance = Math.max(tolerance1 * 0.001, 1e-12);
        double violationTolerance = Math.max(tolerance2 * 0.001, 1e-12);
        // Per variable: its own curvature, the terms coupling it to others and its separations.
        double[] curvature = new double[n];
        int[] termDegree = new int[n];
        int[] separationDegree = new int[n];
        double scale = 0.0;
        for (int i = 0; i < n; i++) {
            curvature[i] = diagonal[i];
        }
        for (int k = 0; k < t; k++) {
            if (termFirst[k] == termSecond[k]) {
                curvature[termFirst[k]] += termWeight[k];
            } else {
                termDegree[termFirst[k]]++;
                termDegree[termSecond[k]]++;
            }
        }
        for (int j = 0; j < m; j++) {
            if (left[j] != right[j]) {
                separationDegree[left[j]]++;
                separationDegree[right[j]]++;
            }
        }
        int[][] termOther = new int[n][];
        double[][] termFactor = new double[n][];
        int[][] separations = new int[n][];
        for (int i = 0; i < n; i++) {
            termOther[i] = new int[termDegree[i]];
            termFactor[i] = new double[termDegree[i]];
            separations[i] = new int[separationDegree[i]];
            termDegree[i] = 0;
            separationDegree[i] = 0;
            scale = Math.max(scale, 2.0 * Math.abs(curvature[i]));
        }
        for (int k = 0; k < t; k++) {
            int a = termFirst[k];
            int b = termSecond[k];
            if (a != b) {
                termOther[a][termDegree[a]] = b;
                termFactor[a][termDegree[a]++] = termWeight[k];
                termOther[b][termDegree[b]] = a;
                termFactor[b][termDegree[b]++] = termWeight[k];
            }
        }
        for (int j = 0; j < m; j++) {
            if (left[j] != right[j]) {
                separations[left[j]][separationDegree[left[j]]++] = j;
                separations[right[j]][separationDegree[right[j]]++] = j;
            }
        }
        // The penalty weight follows the objective's curvature, so both are of one scale.
        double penalty = 10.0 * Math.max(scale, 1.0);
        double[] multiplier = new double[m];
        double[] breakpoints = new double[0];
        for (int round = 0; round < MAXIMUM_ROUNDS; round++) {
            for (int sweep = 0; sweep < MAXIMUM_SWEEPS; sweep++) {
                double largestMove = 0.0;
                for (int i = 0; i < n; i++) {
                    if (breakpoints.length < separations[i].length) {
                        breakpoints = new double[separations[i].length];
                    }
                    double slope = linear[i];
                    for (int k = 0; k < termOther[i].length; k++) {
                        slope += termFactor[i][k] * x[termOther[i][k]];
                    }
                    double next = minimizeCoordinate(i, x, 2.0 * curvature[i], slope, separations[i], left, right,
                            gap, multiplier, penalty, breakpoints);
                    largestMove = Math.max(largestMove, Math.abs(next - x[i]));
                    x[i] = next;
                }
                if (largestMove <= moveTolerance) {
                    break;
                }
            }
            // Multiplier update; the change of a multiplier over the penalty measures both the
            // violation of its separation and the slack of a separation that should be inactive.
            double largestChange = 0.0;
            for (int j = 0; j < m; j++) {
                if (left[j] == right[j]) {
                    continue;
                }
                double violation = gap[j] - (x[right[j]] - x[left[j]]);
                double updated = Math.max(0.0, multiplier[j] + penalty * violation);
                largestChange = Math.max(largestChange, Math.abs(updated - multiplier[j]) / penalty);
                multiplier[j] = updated;
            }
            if (largestChange <= violationTolerance) {
                break;
            }
        }
    }

    /**
     * Exact minimum along variable i of the augmented Lagrangian. Its derivative is
     * curvature*x + slope plus penalty*max(0, x - b) for each separation with i on the left and
     * minus penalty*max(0, b - x) for each with i on the right, b being that separation's
     * breakpoint; it rises with x, so the root is found piece by piece from the current value.
     * Where the derivative is zero over a whole piece the current value is kept or the nearest
     * end of the piece taken; where it never reaches zero the variable is left alone.
     */
    private static double minimizeCoordinate(int i, double[] x, double curvature, double slope, int[] separations,
                                             int[] left, int[] right, double[] gap, double[] multiplier, double penalty,
                                             double[] breakpoints) {
        int count = separations.length;
        for (int k = 0; k < count; k++) {
            breakpoints[k] = breakpoint(i, x, separations[k], left, right, gap, multiplier, penalty);
        }
        double current = x[i];
        double value = derivative(current, i, curvature, slope, separations, left, breakpoints, penalty);
        if (Math.abs(value) <= 1e-12 * Math.max(1.0, Math.abs(slope))) {
            return current;
        }
        boolean downward = value > 0.0;
        // Walk the breakpoints away from the current value until the derivative changes sign.
        double from = current;
        double fromValue = value;
        while (true) {
            double nearest = downward ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            for (int k = 0; k < count; k++) {
                double b = breakpoints[k];
                if (downward ? (b < from && b > nearest) : (b > from && b < nearest)) {
                    nearest = b;
                }
            }
            if (Double.isInfinite(nearest)) {
                // Last piece: linear with the slope of the separations still active there.
                double pieceSlope = curvature;
                for (int k = 0; k < count; k++) {
                    boolean onLeft = left[separations[k]] == i;
                    if (onLeft != downward) {
                        pieceSlope += penalty;
                    }
                }
                if (pieceSlope <= 0.0) {
                    return current;
                }
                return from - fromValue / pieceSlope;
            }
            double nearestValue = derivative(nearest, i, curvature, slope, separations, left, breakpoints, penalty);
            if (downward ? nearestValue <= 0.0 : nearestValue >= 0.0) {
                // The root lies on the linear piece between nearest and from.
                return nearest + (from - nearest) * (-nearestValue) / (fromValue - nearestValue);
            }
            from = nearest;
            fromValue = nearestValue;
        }
    }

    // Value of x[i] at which separation j starts to push it.
    private static double breakpoint(int i, double[] x, int j, int[] left, int[] right, double[] gap,
                                     double[] multiplier, double penalty) {
        if (left[j] == i) {
            return x[right[j]] - gap[j] - multiplier[j] / penalty;
        }
        return x[left[j]] + gap[j] + multiplier[j] / penalty;
    }

    private static double derivative(double value, int i, double curvature, double slope, int[] separations,
                                     int[] left, double[] breakpoints, double penalty) {
        double result = curvature * value + slope;
        for (int k = 0; k < separations.length; k++) {
            if (left[separations[k]] == i) {
                result += penalty * Math.max(0.0, value - breakpoints[k]);
            } else {
                result -= penalty * Math.max(0.0, breakpoints[k] - value);
            }
        }
        return result;
    }

    /**
     * Closest points to desired[0..n) in the least-squares sense that keep array order with
     * out[i+1] - out[i] &gt;= gaps[i]; gaps[n-1] is not read. Subtracting the running sum of the
     * gaps turns this into an isotonic regression, solved by pooling adjacent violators: desired
     * 5, 5, 5 with gaps of 10 gives -5, 5, 15.
     */
    public static void separate(int n, double[] gaps, double[] desired, double[] out) {
        if (n <= 0) {
            return;
        }
        double[] offset = new double[n];
        for (int i = 1; i < n; i++) {
            offset[i] = offset[i - 1] + gaps[i - 1];
        }
        // Blocks of pooled entries: their mean, size and first index, kept as a stack.
        double[] blockMean = new double[n];
        int[] blockSize = new int[n];
        int[] blockStart = new int[n];
        int blocks = 0;
        for (int i = 0; i < n; i++) {
            blockMean[blocks] = desired[i] - offset[i];
            blockSize[blocks] = 1;
            blockStart[blocks] = i;
            blocks++;
            while (blocks > 1 && blockMean[blocks - 2] > blockMean[blocks - 1]) {
                int size = blockSize[blocks - 2] + blockSize[blocks - 1];
                blockMean[blocks - 2] = (blockMean[blocks - 2] * blockSize[blocks - 2]
                        + blockMean[blocks - 1] * blockSize[blocks - 1]) / size;
                blockSize[blocks - 2] = size;
                blocks--;
            }
        }
        for (int b = 0; b < blocks; b++) {
            for (int i = blockStart[b]; i < blockStart[b] + blockSize[b]; i++) {
                out[i] = blockMean[b] + offset[i];
            }
        }
    }
}
