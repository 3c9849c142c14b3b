package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphMember;

public class TSDNode extends TSGNode implements TSSolidGeometricObject, TSGraphMember {

    private TSDGraph childGraph;

    public TSGraph getChildGraph() {
        return this.childGraph;
    }
}
