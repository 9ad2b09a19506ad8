/*
 * Stand-in for the game's native engine, libgame.so, which is not part of this project.
 * It implements, with plain state, the native methods that the Java side calls (PISDLIB, the
 * touch, keyboard, dialog and web view layers and the Play Games bridge), writes every call it
 * receives but for the polled getters and the draw calls to android.util.Log under the tag
 * "libgame", and gives stubs/java/libgame/EngineControl the requests that the engine's own UI
 * would raise. It runs no game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define FRAME_COLOUR ((jint) 0xFF2E7D32)

/* Requests polled by eventTimer; the indexes match EngineControl's constants. */
enum { EXIT, WEB_MANUAL, PRIVACY_POLICY, PRIVACY_POLICY_PRO, EULA, SI_INSIDER, FMDB_LINK, ADVERT_LINK,
       PRODUCT_PLAY_STORE_LINK, FMM_SUPPORT_LINK, DOWNLOAD_PLAYER_PICTURES, REFRESH_PURCHASES, RENDER,
       REQUEST_COUNT };

static int requests[REQUEST_COUNT];
static int display_width = -1;
static int ui_width, ui_height, stretch, startup_error;
static int purchase_pending_id = -1;
static char play_store_link[512];

static void say(JNIEnv *env, const char *format, ...)
{
    char text[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "libgame");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into text; a null string reads "null". */
static const char *utf(JNIEnv *env, jstring string, char *text, size_t size)
{
    if (string == NULL) {
        snprintf(text, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
        snprintf(text, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, string, chars);
    }
    return text;
}

static jint fill(JNIEnv *env, jobject bitmap)
{
    jclass type = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, type, "eraseColor", "(I)V"), FRAME_COLOUR);
    requests[RENDER] = 0;
    return 1;
}

#define PISD(type, name, ...) JNIEXPORT type JNICALL Java_com_evsavo_fmm2019_PISDLIB_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define LOGGED(name) PISD(void, name) { say(env, #name); }
#define FLAG(poll, clear, request) \
    PISD(jint, poll) { return requests[request]; } \
    PISD(void, clear) { say(env, #clear); requests[request] = 0; }

LOGGED(PISDAndroidBackButtonPressed)
LOGGED(PISDPause)
LOGGED(PISDResume)
LOGGED(PISDForceBlit)
LOGGED(PISDSetNetworkAvailable)
LOGGED(PISDClearNetworkAvailable)
LOGGED(PISDSetFreshInstall)
LOGGED(PISDClearPurchaseList)

FLAG(PISDIsExitRequested, PISDClearExitRequested, EXIT)
FLAG(PISDOpenWebManual, PISDClearOpenWebManual, WEB_MANUAL)
FLAG(PISDOpenPrivacyPolicy, PISDClearOpenPrivacyPolicy, PRIVACY_POLICY)
FLAG(PISDOpenPrivacyPolicyPro, PISDClearOpenPrivacyPolicyPro, PRIVACY_POLICY_PRO)
FLAG(PISDOpenEULA, PISDClearOpenEULA, EULA)
FLAG(PISDOpenSIInsider, PISDClearOpenSIInsider, SI_INSIDER)
FLAG(PISDOpenFMDBLink, PISDClearOpenFMDBLink, FMDB_LINK)
FLAG(PISDOpenAdvertLink, PISDClearOpenAdvertLink, ADVERT_LINK)
FLAG(PISDOpenProductPlayStoreLink, PISDClearProductPlayStoreLink, PRODUCT_PLAY_STORE_LINK)
FLAG(PISDOpenFMMSupportLink, PISDClearFMMSupportLink, FMM_SUPPORT_LINK)
FLAG(PISDIsDownloadPlayerPicturesRequest, PISDClearDownloadPlayerPicturesRequest, DOWNLOAD_PLAYER_PICTURES)
FLAG(PISDNeedsPurchaseRefresh, PISDClearRefreshPurchases, REFRESH_PURCHASES)
FLAG(PISDIsRenderPending, PISDClearRenderPending, RENDER)

PISD(void, PISDRegisterMainActivity, jobject activity) { say(env, "PISDRegisterMainActivity"); }
PISD(void, PISDRegisterCurrentActivity, jobject activity) { say(env, "PISDRegisterCurrentActivity"); }
PISD(jboolean, PISDCheckMobileQQInstalled) { say(env, "PISDCheckMobileQQInstalled"); return JNI_FALSE; }
PISD(jboolean, PISDCheckWeChatInstalled) { say(env, "PISDCheckWeChatInstalled"); return JNI_FALSE; }

PISD(void, PISDInitialise, jobject main_object, jint width, jint height, jfloat xdpi, jfloat ydpi)
{
    say(env, "PISDInitialise(%d, %d, %.1f, %.1f)", width, height, xdpi, ydpi);
    display_width = width;
}

PISD(jint, PISDGetDisplayWidth) { return display_width; }
PISD(jint, PISDHasStartupErrorOccurred) { return startup_error; }
PISD(jint, PISDDrawFrame, jobject bitmap) { return fill(env, bitmap); }
PISD(jint, PISDDrawLowResFrame, jobject bitmap, jint width, jint height) { return fill(env, bitmap); }
PISD(jint, PISDGetXOffset) { return 0; }
PISD(jint, PISDGetYOffset) { return 0; }
PISD(jint, PISDGetUIWidth) { return ui_width; }
PISD(jint, PISDGetUIHeight) { return ui_height; }
PISD(jint, PISDIsBorderVisible) { return 0; }
PISD(jint, PISDStretchBitmap) { return stretch; }
PISD(void, PISDSSettretchBitmap) { say(env, "PISDSSettretchBitmap"); stretch = 1; }

PISD(void, PISDResetOffsets, jint width, jint height)
{
    say(env, "PISDResetOffsets(%d, %d)", width, height);
    ui_width = width;
    ui_height = height;
}

PISD(void, PISDSetHeapSize, jint size) { say(env, "PISDSetHeapSize(%d)", size); }
PISD(void, PISDSetAndroidVersion, jint version) { say(env, "PISDSetAndroidVersion(%d)", version); }
PISD(jint, PISDSetAsTablet) { say(env, "PISDSetAsTablet"); return 1; }
PISD(void, PISDSetSecureId, jlong id) { say(env, "PISDSetSecureId(%lld)", (long long) id); }
PISD(void, PISDSetUsingFMFFiles, jboolean using) { say(env, "PISDSetUsingFMFFiles(%s)", using ? "true" : "false"); }

#define STRING_SETTER(name) \
    PISD(void, name, jstring value) { char text[512]; say(env, #name "(%s)", utf(env, value, text, sizeof text)); }

STRING_SETTER(PISDSetAndroidLanguage)
STRING_SETTER(PISDSetDeviceName)
STRING_SETTER(PISDAddFMFDataFile)
STRING_SETTER(PISDSetSICompsFMFDataFile)

PISD(void, PISDSetupDir, jstring install_dir, jstring base_dir)
{
    char install[512], base[512];
    say(env, "PISDSetupDir(%s, %s)", utf(env, install_dir, install, sizeof install), utf(env, base_dir, base, sizeof base));
}

PISD(void, PISDRegisterSaleProduct, jstring price, jstring sku)
{
    char price_text[128], sku_text[256];
    say(env, "PISDRegisterSaleProduct(%s, %s)", utf(env, price, price_text, sizeof price_text), utf(env, sku, sku_text, sizeof sku_text));
}

PISD(jint, PISDGetPurchasePendingId) { return purchase_pending_id; }
PISD(void, PISDClearItemPurchasePending) { say(env, "PISDClearItemPurchasePending"); purchase_pending_id = -1; }
PISD(void, PISDAddPurchasedItem, jint id, jint quantity) { say(env, "PISDAddPurchasedItem(%d, %d)", id, quantity); }
PISD(jstring, PISDGetUpdatePlayStoreLink) { return (*env)->NewStringUTF(env, play_store_link); }
PISD(jstring, PISDGetUpdateConfigIconName) { return (*env)->NewStringUTF(env, ""); }

/* The platform layer's events. */

#define GESTURE(name, ...) JNIEXPORT void JNICALL Java_tortetec_touch_AndroidGestureListener_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
GESTURE(OnTap, jfloat x, jfloat y) { say(env, "OnTap(%.1f, %.1f)", x, y); }
GESTURE(OnTapBegin, jfloat x, jfloat y) { say(env, "OnTapBegin(%.1f, %.1f)", x, y); }
GESTURE(OnTapEnd) { say(env, "OnTapEnd"); }
GESTURE(OnLongPress, jfloat x, jfloat y) { say(env, "OnLongPress(%.1f, %.1f)", x, y); }
GESTURE(OnDoubleTap, jfloat x, jfloat y) { say(env, "OnDoubleTap(%.1f, %.1f)", x, y); }
GESTURE(OnDrag, jfloat x, jfloat y, jfloat dx, jfloat dy, jboolean fling)
{
    say(env, "OnDrag(%.1f, %.1f, %.1f, %.1f, %s)", x, y, dx, dy, fling ? "true" : "false");
}

#define KEYBOARD(name, ...) JNIEXPORT void JNICALL Java_tortetec_keyboard_AndroidKeyboardHandler_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
KEYBOARD(onCreate) { say(env, "keyboard onCreate"); }
KEYBOARD(onKeyEventBack) { say(env, "onKeyEventBack"); }
KEYBOARD(onKeyEventKeyboardBack) { say(env, "onKeyEventKeyboardBack"); }
KEYBOARD(onKeyEventUnicodeCharNative, jint code_point) { say(env, "onKeyEventUnicodeCharNative(%d)", code_point); }
KEYBOARD(onKeyEventKeyCodeNative, jint key_code) { say(env, "onKeyEventKeyCodeNative(%d)", key_code); }
KEYBOARD(onSendTextNative, jstring text)
{
    char chars[512];
    say(env, "onSendTextNative(%s)", utf(env, text, chars, sizeof chars));
}

JNIEXPORT void JNICALL Java_soldetec_dialog_DialogAndroid_sendButtonEvent(JNIEnv *env, jobject self, jint button)
{
    say(env, "sendButtonEvent(%d)", button);
}

#define WEB(name, ...) JNIEXPORT void JNICALL Java_dalvinex_view_WebViewAndroid_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
WEB(onWebCreated) { say(env, "onWebCreated"); }
WEB(onWebViewClosed) { say(env, "onWebViewClosed"); }
WEB(onUrlChange, jstring url)
{
    char chars[1024];
    say(env, "onUrlChange(%s)", utf(env, url, chars, sizeof chars));
}

#define GAMES(name, ...) JNIEXPORT void JNICALL Java_welnetra_achievements_GooglePlayGameServiceBridge_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
GAMES(onCreate, jobject activity, jobject saved_instance_state) { say(env, "games onCreate"); }
GAMES(onAuthActionFinished, jboolean result, jstring user_id)
{
    char chars[256];
    say(env, "onAuthActionFinished(%s, %s)", result ? "true" : "false", utf(env, user_id, chars, sizeof chars));
}
GAMES(onRequestScoreFinished, jint score, jint rank, jint players)
{
    say(env, "onRequestScoreFinished(%d, %d, %d)", score, rank, players);
}

/* EngineControl: what the engine's own UI would do. */

#define CONTROL(name, ...) JNIEXPORT void JNICALL Java_libgame_EngineControl_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
CONTROL(raise, jint request)
{
    if (request >= 0 && request < REQUEST_COUNT)
        requests[request] = 1;
}

CONTROL(raiseProductPlayStoreLink, jstring link)
{
    utf(env, link, play_store_link, sizeof play_store_link);
    requests[PRODUCT_PLAY_STORE_LINK] = 1;
}

CONTROL(requestPurchase, jint product_id) { purchase_pending_id = product_id; }
CONTROL(raiseStartupError) { startup_error = 1; }

CONTROL(reset)
{
    memset(requests, 0, sizeof requests);
    display_width = -1;
    ui_width = ui_height = stretch = startup_error = 0;
    purchase_pending_id = -1;
    play_store_link[0] = '\0';
}
