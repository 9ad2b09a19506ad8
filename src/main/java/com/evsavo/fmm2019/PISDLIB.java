/*
 * Declares the Java side of the game's native interface as static native methods that the native
 * library implements. Java code pushes device state, touch input, install paths and product prices
 * into the game through setters, and passes a Bitmap to draw each frame. Many states are exposed
 * as an int query paired with a Clear method of the same stem, such as render, log event, purchase
 * and the link openers. Calling any of these before the library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.evsavo.fmm2019;

import android.app.Activity;
import android.graphics.Bitmap;

import ixtanix.java_util.MainJavaObject;

//-------------------------------------------------------------------------------------------------
/** Static class - NDK bridge functions.
 *  Supply activity objects across the native bridge so that static methods can operate on java objects
 *
 */
public class PISDLIB {
    //---------------------------------------------------------------------------------------------
    static public native void   PISDRegisterMainActivity(Activity aActivity);
    static public native void   PISDRegisterCurrentActivity(Activity aActivity);
    static public native void   PISDAndroidBackButtonPressed();
    static public native boolean PISDCheckMobileQQInstalled();
    static public native boolean PISDCheckWeChatInstalled();
    static public native void   PISDClearExitRequested();
    static public native int    PISDIsExitRequested();
    static public native void   PISDPause();
    static public native void   PISDResume();
    /**
     * Takes the main object together with the screen size in pixels and the horizontal and
     * vertical dpi as floats, all in one call.
     */
    static public native void   PISDInitialise(MainJavaObject AMainObject, int AWidth, int AHeight, float AXdpi, float AYdpi);
    /**
     * Both draw calls render into a caller-supplied Bitmap and return an int; the low-res variant
     * also takes an explicit width and height.
     */
    static public native int    PISDDrawFrame(Bitmap ABitmap);
    static public native int    PISDDrawLowResFrame(Bitmap ABitmap, int AWidth, int AHeight);
    static public native int    PISDGetDisplayWidth();
    static public native int    PISDGetDisplayHeight();
    static public native int    PISDGetBitmapStride(Bitmap ABitmap);
    static public native int    PISDIsSoundEnabled();
    static public native void   PISDForceBlit();
    /**
     * Touch coordinates are ints, with one call per down, move or up event.
     */
    static public native void   PISDTouchDown(int AX, int AY);
    static public native void   PISDTouchMove(int AX, int AY);
    static public native void   PISDTouchUp(int AX, int AY);
    static public native void   PISDSetHeapSize(int ASize);
    static public native void   PISDSetDeviceIsSlow();
    static public native void   PISDSetAndroidVersion(int AVersion);
    static public native int    PISDSetAsTablet();
    static public native void   PISDSetAndroidLanguage(String ALanguage);
    static public native void   PISDSetDeviceName(String ADeviceName);
    static public native void   PISDSetNetworkAvailable();
    static public native void   PISDClearNetworkAvailable();
    static public native void   PISDSetFreshInstall();
    static public native void   PISDClearFreshInstall();
    static public native void   PISDSetBatteryLevel(int ABatteryLevel);
    /**
     * Takes a long, unlike the other setters here, which take ints, strings or nothing.
     */
    static public native void   PISDSetPurchasingAvailable(long APurchasingAvailable);
    static public native void   PISDClearTopLogEventPending();
    static public native void   PISDClearRefreshPurchases();
    /**
     * FmhPurchaseObserver calls this once per product in a successful product data response.
     */
    static public native void   PISDRegisterSaleProduct(String APrice, String AItemName);
    static public native int    PISDGetXOffset();
    static public native int    PISDGetYOffset();
    static public native int    PISDGetUIWidth();
    static public native int    PISDGetUIHeight();
    /**
     * Takes a width offset and a height offset; the matching getters return the X and Y offsets
     * separately.
     */
    static public native void   PISDResetOffsets(int AWidthOffset, int AHeightOffset);
    static public native void   PISDSSettretchBitmap();
    static public native int    PISDStretchBitmap();
    static public native void   PISDSetSICompsFMFDataFile(String AFmfDataFile);
    /**
     * Takes two directory paths, the install directory first and the base directory second.
     */
    static public native void   PISDSetupDir(String AInstallDir, String ABaseDir);

    static public native void PISDSetUsingFMFFiles(boolean UsingFMFFiles);
    /**
     * Adds one data file name per call; the boolean setter above only switches FMF file use on or
     * off.
     */
    static public native void PISDAddFMFDataFile(String aFMFFileName);

    static public native int    PISDIsDownloadPlayerPicturesRequest();
    static public native void   PISDClearDownloadPlayerPicturesRequest();
    static public native int    PISDIsRenderPending();
    static public native void   PISDClearRenderPending();

    static public native int    PISDIsLogEventPending();
    static public native void   PISDLogLicenseResponse(String ALicenseResponse);

    static public native String PISDGetEventLogPendingId();
    static public native String PISDGetEventLogPendingInfo();
    static public native void   PISDClearOpenAdvertLink();
    static public native void   PISDClearOpenFMDBLink();
    static public native void   PISDClearFMMSupportLink();
    static public native void   PISDClearOpenEULA();
    static public native void   PISDClearOpenWebManual();
    static public native void   PISDClearOpenPrivacyPolicy();
    static public native void   PISDClearOpenPrivacyPolicyPro();
    static public native void   PISDClearOpenSIInsider();

    /**
     * Each Open query here has a Clear method of the same stem above, and each returns an int.
     */
    static public native int    PISDOpenAdvertLink();
    static public native int    PISDOpenFMDBLink();
    static public native int    PISDOpenFMMSupportLink();
    static public native int    PISDOpenEULA();
    static public native int    PISDOpenWebManual();
    static public native int    PISDOpenPrivacyPolicy();
    static public native int    PISDOpenPrivacyPolicyPro();
    static public native int    PISDOpenSIInsider();

    static public native int    PISDIsBorderVisible();

    static public native void   PISDClearItemPurchasePending();
    static public native int    PISDIsAttemptItemPurchasePending();
    static public native int    PISDGetPurchasePendingId();
    /**
     * Takes a product id and a quantity, both ints; PISDClearPurchaseList is declared alongside
     * it.
     */
    static public native void   PISDAddPurchasedItem(int AProductID, int AQuantity);
    static public native void   PISDSetSecureId(long ASecureId);
    static public native void   PISDClearPurchaseList();
    static public native int    PISDHasStartupErrorOccurred();

    static public native void   PISDClearProductPlayStoreLink();
    static public native int    PISDOpenProductPlayStoreLink();
    /**
     * These two return Strings, while the Open and Clear calls return an int or nothing.
     */
    static public native String PISDGetUpdatePlayStoreLink();
    static public native String PISDGetUpdateConfigIconName();

    /**
     * Takes a package name and a path and returns an int.
     */
    static public native int    isCakeTasty(String APackage, String aPath);
    static public native int    PISDNeedsPurchaseRefresh();
    static public native int    PISDGetGameConfigLanguage();
}
//-------------------------------------------------------------------------------------------------
