package com.tallevel.gdprofflineeeauserdetector;

public final class R {
    private R() {

    }
}
