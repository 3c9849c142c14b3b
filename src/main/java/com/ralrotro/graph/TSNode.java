package com.ralrotro.graph;

public class TSNode extends TSAbstractGraphObject {
}
