/*
 * Checks QuadraticSolver.minimize on small problems whose optimum is known by hand, and
 * QuadraticSolver.separate on three equal items. In the calls, minimize gets a count, a start
 * array that also receives the result, cross-term pairs with coefficients, diagonal and linear
 * terms, constraint pairs with minimum gaps, and two tolerances. Each constraint reads x[to] -
 * x[from] >= gap.
 */
package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuadraticSolverTest {

    // (x0-x1)^2 + (x1-x2)^2 + x1^2 with both gaps at least 2 is 8 at best, only at (-2, 0, 2).
    @Test
    public void minimizeReachesTheConstrainedOptimum() {
        double[] x = {5.0, 0.0, -3.0};
        // Expanding gives x0^2 + 3x1^2 + x2^2 - 2x0x1 - 2x1x2: diagonal {1, 3, 1}, pairs (0,1) and
        // (1,2) at -2 each, no linear terms.
        new QuadraticSolver().minimize(3, x, 2, new int[] {0, 1}, new int[] {1, 2}, new double[] {-2.0, -2.0},
                new double[] {1.0, 3.0, 1.0}, new double[3], 2, new int[] {0, 1}, new int[] {1, 2},
                new double[] {2.0, 2.0}, 0.001, 0.001);
        assertArrayEquals(new double[] {-2.0, 0.0, 2.0}, x, 0.001);

        // Without cross terms (null arrays): (x0-1)^2 + (x1-1)^2 with x1 - x0 >= 4 gives -1, 3.
        double[] y = {1.0, 1.0};
        // (x0-1)^2 + (x1-1)^2 expands to diagonal {1, 1} and linear {-2, -2}; meeting x1 - x0 >= 4
        // moves each value 2 away from 1.
        new QuadraticSolver().minimize(2, y, 0, null, null, null, new double[] {1.0, 1.0},
                new double[] {-2.0, -2.0}, 1, new int[] {0}, new int[] {1}, new double[] {4.0}, 0.01, 0.01);
        assertArrayEquals(new double[] {-1.0, 3.0}, y, 0.001);
    }

    // (x0-x1)^2 + (x1-x2)^2 + (x2-x3)^2 only fixes differences: 0->2 asks 10 while 0->1->2 asks
    // 2, and the start's mean 0 stays. The cycle 0->1, 1->0 cannot hold: the solve still ends with
    // 0->1 and 1->2 kept.
    @Test
    public void minimizeKeepsTheFreeShiftAndEndsOnACycle() {
        double[] x = new double[4];
        // Constraint 0->2 with gap 10 outweighs the chain 0->1->2, which would only need 2.
        new QuadraticSolver().minimize(4, x, 3, new int[] {0, 1, 2}, new int[] {1, 2, 3}, new double[] {-2.0, -2.0, -2.0},
                new double[] {1.0, 2.0, 2.0, 1.0}, new double[4], 4, new int[] {0, 1, 0, 2}, new int[] {1, 2, 2, 3},
                new double[] {1.0, 1.0, 10.0, 1.0}, 0.001, 0.001);
        // Gaps are 5, 5 and 1, and -6.5 - 1.5 + 3.5 + 4.5 = 0, so the zero start's mean is kept.
        assertArrayEquals(new double[] {-6.5, -1.5, 3.5, 4.5}, x, 0.001);

        double[] y = new double[3];
        // The 0->1 and 1->0 constraints, both gap 10, cannot hold together.
        new QuadraticSolver().minimize(3, y, 2, new int[] {0, 1}, new int[] {1, 2}, new double[] {-2.0, -2.0},
                new double[] {1.0, 2.0, 1.0}, new double[3], 3, new int[] {0, 1, 1}, new int[] {1, 0, 2},
                new double[] {10.0, 10.0, 5.0}, 0.001, 0.001);
        // Only the constraints that can hold together are checked, not exact values.
        assertTrue(y[1] - y[0] >= 10.0 - 0.001 && y[2] - y[1] >= 5.0 - 0.001);
    }

    @Test
    public void separateKeepsOrderAtTheGapsClosestToTheDesiredPlaces() {
        double[] out = new double[3];
        QuadraticSolver.separate(3, new double[] {10.0, 10.0, 10.0}, new double[] {5.0, 5.0, 5.0}, out);
        // The results are 10 apart, centred on 5, in index order.
        assertArrayEquals(new double[] {-5.0, 5.0, 15.0}, out, 1e-9);
    }
}
