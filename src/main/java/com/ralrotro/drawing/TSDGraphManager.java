package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraphManager;

public class TSDGraphManager extends TSGraphManager {

    public TSDGraphManager() {
    }
}
