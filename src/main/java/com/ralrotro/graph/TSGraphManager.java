package com.ralrotro.graph;

public class TSGraphManager {

    public TSGraphManager() {
    }
}
