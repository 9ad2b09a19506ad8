package veldanor.ellazo;

public final class R {
    private R() {}

}
