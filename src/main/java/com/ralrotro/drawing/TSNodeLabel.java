package com.ralrotro.drawing;

import com.ralrotro.graph.TSAbstractGraphObject;

public class TSNodeLabel extends TSAbstractGraphObject implements TSSolidGeometricObject {
}
