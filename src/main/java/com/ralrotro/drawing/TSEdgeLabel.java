package com.ralrotro.drawing;

import com.ralrotro.graph.TSAbstractGraphObject;

public class TSEdgeLabel extends TSAbstractGraphObject implements TSSolidGeometricObject {
}
