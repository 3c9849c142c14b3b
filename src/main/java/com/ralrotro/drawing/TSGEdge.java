package com.ralrotro.drawing;

import com.ralrotro.graph.TSEdge;

public class TSGEdge extends TSEdge {
}
