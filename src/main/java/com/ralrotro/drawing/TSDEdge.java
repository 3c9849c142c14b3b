package com.ralrotro.drawing;

public class TSDEdge extends TSGEdge {
}
