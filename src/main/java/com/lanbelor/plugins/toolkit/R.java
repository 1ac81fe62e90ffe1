package com.lanbelor.plugins.toolkit;

public final class R {
    private R() {
    }
}
