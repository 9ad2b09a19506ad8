/*
 * Shows frames that PISDLIB renders into a bitmap and routes key and soft-keyboard input to an
 * AndroidKeyboardHandler. Size callbacks ask PISDLIB for the UI size and offsets, rebuild
 * ui_bitmap to that size and derive the scale ratios. onDraw then has PISDLIB fill ui_bitmap and
 * paints it either stretched over the view or unscaled at the offsets. onKeyPreIme,
 * dispatchKeyEvent and the inner input connection share keyboardHandler and the
 * deletedSurroundingText flag, so setKeyboardHandler must run before the first key arrives.
 */
package com.evsavo.fmm2019;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import tortetec.keyboard.AndroidKeyboardHandler;

public class PISDVIEW extends View {

	private static final String APP_TAG = "EvsaVo";

	/**
	 * Frame buffer that PISDLIB draws into, sized to the UI width and height; it is recycled on
	 * detach and rebuilt on attach or resize.
	 */
	private Bitmap ui_bitmap = null;

	/**
	 * Position of the unscaled frame inside the view, read from PISDLIB after each layout reset.
	 */
	private int java_x_offset= 0;
	private int java_y_offset= 0;
	/**
	 * UI size reported by PISDLIB; it fixes the ui_bitmap size and is the divisor of x_ratio and
	 * y_ratio.
	 */
	private int java_ui_height = 0;
	private int java_ui_width = 0;
	private int border_visible = 0;

	/**
	 * View size from the last onSizeChanged; it stays zero until then, which keeps onDraw off the
	 * scaled path.
	 */
	private int device_width = 0;
	private int device_height = 0;
	
	/**
	 * View size divided by UI size, e.g. a 1920x1080 view over a 960x540 UI gives 2.0 on both
	 * axes; used only when PISDLIB reports stretch mode.
	 */
	private float x_ratio = 1.0f;
	private float y_ratio = 1.0f;
	
	private Paint paint = null;

	boolean display_debug = false;
	/**
	 * Set by set_stop_renders and cleared by restart_renders; while true onDraw paints nothing.
	 */
	boolean stop_renders = false;

	main main_activity = null;
	/**
	 * When true the buffer is ARGB_8888 and is filled by PISDDrawFrame; when false it is RGB_565
	 * and is filled by PISDDrawLowResFrame.
	 */
	private boolean thirty_two_bit_images = false;
	private boolean device_is_hudl = false;
	private AndroidKeyboardHandler keyboardHandler;
	/**
	 * Set when the input connection forwards a deletion, so dispatchKeyEvent swallows the DEL key
	 * event that follows.
	 */
	private boolean deletedSurroundingText;

	/**
	 * Returns false, so the view is not reported as a text editor, though onCreateInputConnection
	 * still supplies a connection.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return false;
	}

	/**
	 * Keeps the screen on and lets onDraw run. It also makes the view focusable in touch mode so
	 * it can receive key events and soft-keyboard input.
	 */
	public PISDVIEW(Context context, main main_activity, boolean thirty_two_bit_images) {

		super(context);
		setKeepScreenOn(true);
		this.setWillNotDraw(false);
		this.main_activity = main_activity;
		this.thirty_two_bit_images = thirty_two_bit_images;
		setFocusableInTouchMode(true);
		deletedSurroundingText = false;
	}

	/**
	 * Runs only when the view is inflated from a layout. A zero UI size leaves the bitmap
	 * untouched; PISDForceBlit is called in either case.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		java_ui_width = PISDLIB.PISDGetUIWidth();
		java_ui_height = PISDLIB.PISDGetUIHeight();

		if (java_ui_width == 0 || java_ui_height == 0) {
			Log.i(APP_TAG, "PISDVIEW::onFinishInflate() - NDK Library not initialised\n");

		} else {

			java_x_offset= PISDLIB.PISDGetXOffset();
			java_y_offset= PISDLIB.PISDGetYOffset();
			border_visible= PISDLIB.PISDIsBorderVisible();

			if (display_debug) {
				Log.i(APP_TAG, "PISDVIEW::onFinishInflate() - UI Width: " + java_ui_width + ", UI Height: " + java_ui_height);
				Log.i(APP_TAG, "PISDVIEW::onFinishInflate() - UI Offset X: " + java_x_offset + ", UI Offset Y: " + java_y_offset);
			}

			// Recycling the old buffer before replacing it releases its pixel memory at once
			// instead of waiting for collection.
			if (ui_bitmap != null && !ui_bitmap.isRecycled()) {
				ui_bitmap.recycle();
				ui_bitmap = null;
			}
			if (thirty_two_bit_images) {
				ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.ARGB_8888);
			} else {
				ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.RGB_565);
			}
		}

		PISDLIB.PISDForceBlit();
	}

	/**
	 * Releases the frame buffer while the view is off screen; onAttachedToWindow rebuilds it from
	 * the last known UI size.
	 */
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (ui_bitmap != null) {
			if (!ui_bitmap.isRecycled())
				ui_bitmap.recycle();
		}
		ui_bitmap = null;
		System.gc();
	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
		// Rebuilds only when no buffer is held and a positive size has been seen; before the first
		// size change both sizes are zero, so the bitmap stays null and onDraw does nothing.
		if (this.ui_bitmap == null) {
			if (java_ui_width > 0 && java_ui_height > 0) {
				if (thirty_two_bit_images) {
					this.ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.ARGB_8888);			
				} else {
					this.ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.RGB_565);			
				}				
			}
		}
	}

	/**
	 * Runs on every view resize. It has PISDLIB recompute its layout for the new size, rereads the
	 * UI size and offsets, then rebuilds the bitmap, the ratios and the paint.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		if (display_debug) {
			Log.d(APP_TAG, "PISDVIEW::onSizeChanged() - Device Width: " + w + ", Device Height: " + h);
		}

		// If either side is under 320 pixels, e.g. 480x240, PISDLIB is switched to stretched
		// drawing; nothing here switches it back when the view grows again.
		if (h<320 || w<320) {
			PISDLIB.PISDSSettretchBitmap();
			if (display_debug) {
				Log.d(APP_TAG, "PISDVIEW::onSizeChanged() - setting stretch bitmap to enable small screen device");	
			}			
		}

		device_height = h;
		device_width = w;

		super.onSizeChanged(w, h, oldw, oldh);

		// Offsets and UI size are read only after the reset, so they match the new view size.
		PISDLIB.PISDResetOffsets(w, h);
		java_x_offset= PISDLIB.PISDGetXOffset();
		java_y_offset= PISDLIB.PISDGetYOffset();
		java_ui_width = PISDLIB.PISDGetUIWidth();
		java_ui_height = PISDLIB.PISDGetUIHeight();
		border_visible= PISDLIB.PISDIsBorderVisible();

		if (display_debug) {
			Log.i(APP_TAG, "PISDVIEW::onSizeChanged() - UI Width: " + java_ui_width + ", UI Height: " + java_ui_height);
			Log.i(APP_TAG, "PISDVIEW::onSizeChanged() - UI Offset X: " + java_x_offset + ", UI Offset Y: " + java_y_offset);
		}

		if (ui_bitmap != null && !ui_bitmap.isRecycled()) {
			ui_bitmap.recycle();
			ui_bitmap = null;
		}
		// PISDLIB must report a positive UI size by now, because Bitmap.createBitmap rejects a
		// zero width or height.
		if (thirty_two_bit_images) {
			ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.ARGB_8888);
		} else {
			ui_bitmap = Bitmap.createBitmap(java_ui_width, java_ui_height, Bitmap.Config.RGB_565);
		}
		
		//get scale ratios for onDraw()
		x_ratio = (float)w/(float)java_ui_width;
		y_ratio = (float)h/(float)java_ui_height;
		
		// The paint is created only here; onDraw's scaled path depends on it and is guarded by the
		// device sizes set earlier in this method.
		if (paint == null) {	
			paint = new Paint();
		}
		
		// Starts with filtering off; the first stretched draw in onDraw turns antialiasing and
		// filtering on, and they stay on afterwards.
		paint.setDither(false);
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);

        PISDLIB.PISDForceBlit();

	}

	/**
	 * Takes the size the parent offers whatever the measure mode, so the view fills its allotted
	 * space; setMeasuredDimension overrides what the super call set.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (display_debug) {
			Log.i(APP_TAG, "PISDVIEW::onMeasure() -  Width: " + measuredWidth + ",  Height: " + measuredHeight);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);

	}

	public void set_stop_renders() {

		stop_renders = true;
	}

	public void restart_renders() {

		stop_renders = false;
	}

	public void set_as_hudl() {

		device_is_hudl = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (stop_renders) {
			Log.e(APP_TAG, "PISDVIEW::onDraw() - Doing nothing rendering stopped presently");
			return;
		}

		if (ui_bitmap != null){		

			// PISDLIB fills ui_bitmap and returns nonzero when it produced a frame; on zero
			// nothing is drawn in this pass.
			int doneFrame = thirty_two_bit_images? PISDLIB.PISDDrawFrame(ui_bitmap) 
										:    
										PISDLIB.PISDDrawLowResFrame(ui_bitmap, java_ui_width, java_ui_height);
			if (doneFrame != 0) {
				// Stretch mode scales the canvas so the UI-sized bitmap placed at 0,0 covers the
				// whole view; with ratio 2.0 bitmap pixel 100 lands on view pixel 200, and the
				// offsets are ignored.
				if (PISDLIB.PISDStretchBitmap() != 0) {
					// Zero device sizes mean onSizeChanged has not run, so the ratios and paint
					// are not ready and the frame is drawn unscaled instead.
					if (device_height != 0 && device_width != 0) {
						paint.setAntiAlias(true);
						paint.setFilterBitmap(true);
						canvas.scale(x_ratio, y_ratio);
						canvas.drawBitmap(ui_bitmap, 0, 0, paint);					
						
						if (display_debug) {
							Log.d(APP_TAG, "PISDVIEW::onDraw() - bitmap drawn and scaled");
						}					
					} else {
						canvas.drawBitmap(ui_bitmap, java_x_offset, java_y_offset, null);	
						
						if (display_debug) {
							Log.d(APP_TAG, "PISDVIEW::onDraw() - bitmap drawn and not scaled as device has 0 height");
						}					
					}

				}
				else {
					// Without stretching, the frame is drawn one to one at the offsets PISDLIB
					// gave.
					canvas.drawBitmap(ui_bitmap, java_x_offset, java_y_offset, null);
					if (display_debug) {
						Log.d(APP_TAG, "PISDVIEW::onDraw() - bitmap restored");
					}
				}

			}

		}

		else{
			Log.d(APP_TAG, "PISDVIEW::onDraw() - Doing nothing");
		}

	}

	/**
	 * Requests plain text input with no full-screen extract editor and no action button; the
	 * returned connection relays deletions to keyboardHandler.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = 	EditorInfo.IME_FLAG_NO_EXTRACT_UI |
								EditorInfo.IME_ACTION_NONE;
		outAttrs.actionLabel = null;
		return new FMInputConnection (this);
	}

	/**
	 * Back and Enter are handled before the IME sees them and are always consumed. Back acts only
	 * on key-up: it goes to keyboardHandler while the keyboard is shown and otherwise to
	 * PISDAndroidBackButtonPressed, and its key-down is swallowed. Enter goes to keyboardHandler
	 * on both down and up.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction()==KeyEvent.ACTION_UP) {
				if (keyboardHandler.GetKeyboardVisible()) {
					keyboardHandler.handleKeyEvent(event);
				} else {
					PISDLIB.PISDAndroidBackButtonPressed();
				}

			}
			return true;

			
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			keyboardHandler.handleKeyEvent(event);
			return true;

		}
		return false;
	}

	/**
	 * A DEL right after deleteSurroundingText is dropped once and the flag cleared, so one
	 * backspace is not delivered twice. Back bypasses keyboardHandler and takes the default path.
	 * Other keys go to keyboardHandler first and fall back to the default handling when it returns
	 * false.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (deletedSurroundingText && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
			deletedSurroundingText = false;
			Log.e(APP_TAG, "PISDVIEW::dispatchKeyEvent() - KEYCODE_DEL handled");
			return true;
		} 
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Log.e(APP_TAG, "PISDVIEW::dispatchKeyEvent() - KEYCODE_BACK handled");
			return super.dispatchKeyEvent(event);
		} else if (keyboardHandler.handleKeyEvent(event)) {
			return true;
		
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Must be called before keys arrive, because onKeyPreIme, dispatchKeyEvent and the input
	 * connection use the handler without a null check.
	 */
	public void setKeyboardHandler(AndroidKeyboardHandler keyboardHandler) {
		Log.e(APP_TAG, "PISDVIEW::setKeyboardHandler() - called");
		this.keyboardHandler = keyboardHandler;
	}

	/**
	 * Input connection in non-editor mode (fullEditor false) that turns soft-keyboard deletions
	 * into DEL key presses for keyboardHandler.
	 */
	private class FMInputConnection extends BaseInputConnection {
	
		public FMInputConnection(PISDVIEW targetView) {
			super(targetView, false);
		}
	
		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			keyboardHandler.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			deletedSurroundingText = true;
			return super.deleteSurroundingText(beforeLength, afterLength);
		}

	}

}
