package com.ralrotro.drawing;

import com.ralrotro.graph.TSNode;

public class TSGNode extends TSNode {
}
