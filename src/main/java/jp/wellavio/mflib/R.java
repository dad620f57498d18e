package jp.wellavio.mflib;

public final class R {
    private R() {
    }
}
