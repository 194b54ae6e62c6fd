package com.dormetix.camera;

public final class R{
    private R(){}
}
