package com.ralrotro.drawing;

/**
 * One straight segment of an edge's path, between two of its ends or bends.
 */
public class TSPEdge extends TSGEdge {
}
