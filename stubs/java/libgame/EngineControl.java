package libgame;

/**
 * Part of the stand-in for the native engine (stubs/libgame/libgame.c): lets a run do what the
 * engine's own UI would, by raising the requests that com.evsavo.fmm2019.eventTimer polls,
 * asking to buy a product, reporting a startup error, or going back to the state before
 * PISDInitialise. Its natives live in libgame.so, so the library must be loaded first.
 */
public class EngineControl {
    public static final int EXIT = 0;
    public static final int WEB_MANUAL = 1;
    public static final int PRIVACY_POLICY = 2;
    public static final int PRIVACY_POLICY_PRO = 3;
    public static final int EULA = 4;
    public static final int SI_INSIDER = 5;
    public static final int FMDB_LINK = 6;
    public static final int ADVERT_LINK = 7;
    public static final int FMM_SUPPORT_LINK = 9;
    public static final int DOWNLOAD_PLAYER_PICTURES = 10;
    public static final int REFRESH_PURCHASES = 11;
    public static final int RENDER = 12;

    public static native void raise(int request);
    public static native void raiseProductPlayStoreLink(String link);
    public static native void requestPurchase(int productId);
    public static native void raiseStartupError();
    public static native void reset();
}
