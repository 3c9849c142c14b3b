/*
 * Settles overlaps among candidates in one greedy pass in cost order. Taken boxes are kept in an
 * IntervalIndex by x extent. Each new candidate queries that index and then checks the y extents
 * of the hits. A candidate that fits places its label at once.
 */
package com.ralrotro.layout.java.labeling;

import com.ralrotro.layout.java.util.IntervalIndex;

import java.util.Arrays;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks at most one candidate per label, so that no two picked candidates overlap, preferring
 * low cost. Overlaps with nodes, edges and labels placed elsewhere are already priced into each
 * candidate's cost; only the conflicts among the candidates themselves are settled here.
 */
class CandidateSelector {

    /**
     * Greedy in ascending cost (ties by array position, so the result is the same on every run):
     * a candidate is taken when its label has none yet and its box overlaps no taken box with
     * positive area. Each taken label is moved to its candidate's center and flagged in
     * isOverlapResolved; labels left unflagged are for the caller to place. Only
     * candidates[0..candidateCount) are read.
     */
    void select(int labelCount, int candidateCount, LabelCandidate[] candidates, boolean[] isOverlapResolved) {
        // The indexes are boxed because only object sorts take a comparator.
        Integer[] order = new Integer[candidateCount];
        double[] centers = new double[candidateCount];
        for (int i = 0; i < candidateCount; i++) {
            order[i] = Integer.valueOf(i);
            centers[i] = candidates[i].centerX();
        }
        // Arrays.sort on objects is stable, so equal costs keep their array order.
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(candidates[a.intValue()].cost, candidates[b.intValue()].cost);
            }
        });
        // Holds the taken candidates by x extent; a query then checks the y extent.
        IntervalIndex taken = new IntervalIndex(candidateCount, centers);
        List conflicts = new ArrayList();
        int placedCount = 0;
        // placedCount counts only labels placed in this call, so the loop ends early once
        // labelCount labels have been placed here.
        for (int k = 0; k < candidateCount && placedCount < labelCount; k++) {
            int index = order[k].intValue();
            LabelCandidate candidate = candidates[index];
            // Any candidate whose label already has a position is skipped, including labels
            // flagged before the call.
            if (isOverlapResolved[candidate.labelIndex]) {
                continue;
            }
            taken.query(candidate.left(), candidate.right(), conflicts);
            boolean isFree = true;
            for (int j = 0; j < conflicts.size() && isFree; j++) {
                LabelCandidate other = candidates[((Integer) conflicts.get(j)).intValue()];
                // The comparisons are strict, so boxes that only touch do not conflict: a box with
                // right edge 10 and one with left edge 10 can both be taken.
                isFree = !(candidate.left() < other.right() && other.left() < candidate.right()
                        && candidate.bottom() < other.top() && other.bottom() < candidate.top());
            }
            if (isFree) {
                // Only taken candidates enter the index, so later queries see just the placed
                // boxes.
                taken.insert(candidate.left(), candidate.right(), index);
                candidate.label.setCenter(candidate.centerX(), candidate.centerY());
                isOverlapResolved[candidate.labelIndex] = true;
                placedCount++;
            }
        }
    }
}
