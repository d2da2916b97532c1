package com.pelvaro.cck;

public final class R {
    private R() {
    }
}
