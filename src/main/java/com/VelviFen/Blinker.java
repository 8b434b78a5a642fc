package com.VelviFen;

public class Blinker {
    public Blinker(Runnable tick) {}
    public void start() {}
    public void stop() {}
}
