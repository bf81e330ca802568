/*
 * Lets the user erase the background of one chosen photo on a custom drawing view, then passes the
 * result on. The image path arrives as the "all_path" intent extra. On the first window focus the
 * image is decoded, fitted to the view and handed to the EraserView as a set of bitmaps. Footer
 * buttons switch between brush tools and tap-fill tools, and two seek bars set brush width and
 * cursor offset. The view reports each finished edit through its listener, so the activity keeps
 * undo and redo lists of edit types, while back and next read and reset the static
 * EraseState.pixelsLoaded flag to choose the next screen.
 */
package com.telmeLix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.galleries.NewGalleryEraserActivity;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.BitmapEffects;
import com.telmeLix.helpers.BitmapLoader;
import com.telmeLix.helpers.eraser.EraseState;
import com.telmeLix.helpers.eraser.EraserView;
import com.telmeLix.helpers.session.AppState;

import java.util.ArrayList;

public class EraseBackgroundActivity extends Activity implements
		EraserView.EraseListener  {
	/**
	 * computeScale rewrites this to one tenth of the screen width minus 10 pixels, so a
	 * 1080-pixel-wide screen gives 98; being static, the value is shared with any other reader.
	 */
	public static int maxWidth = 100;

	private ImageView eraseButton;
	private ImageView reverseEraseButton;
	private ImageView floodFillButton;
	private ImageView colorFillButton;
	private ImageView undoButton;
	private ImageView redoButton;

	private ImageView eraserBackground;
	private EraserView eraserView;
	private ImageView backButton;
	private ImageView nextButton;

	private RelativeLayout rootLayout;
	private RelativeLayout adViewLayout;
	private RelativeLayout containerLayout;
	private RelativeLayout eraserContainer;

	private LinearLayout seekBarsContainer;
	private LinearLayout widthBarLayout;
	private ImageView widthTextView;
	private SeekBar widthSeekBar;
	private LinearLayout offsetBarLayout;
	private ImageView offsetTextView;
	private SeekBar offsetSeekBar;
	private LinearLayout footerLayout;

	/**
	 * Holds the decoded photo after orientation and fit-to-view scaling; the eraser view's
	 * scaledBitmap points at the same object, and releaseResources recycles it.
	 */
	Bitmap bitmap;

	/**
	 * Must run after setContentView, since every lookup searches the inflated layout; each cast
	 * throws if an id is bound to a different widget type.
	 */
	private void bindViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		adViewLayout = (RelativeLayout) findViewById(R.id.adView);
		containerLayout = (RelativeLayout) findViewById(R.id.container);
		eraserContainer = (RelativeLayout) findViewById(R.id.eraserContainer);
		eraserBackground = (ImageView) findViewById(R.id.eraserBackground);
		eraserView = (EraserView) findViewById(R.id.eraserView);
		backButton = (ImageView) findViewById(R.id.back);
		nextButton = (ImageView) findViewById(R.id.next);
		seekBarsContainer = (LinearLayout) findViewById(R.id.seekBarsContainer);
		widthBarLayout = (LinearLayout) findViewById(R.id.seekBarWidth);
		widthTextView = (ImageView) findViewById(R.id.widthTextView);
		widthSeekBar = (SeekBar) findViewById(R.id.widthSeekBar);
		offsetBarLayout = (LinearLayout) findViewById(R.id.seekBarOffset);
		offsetTextView = (ImageView) findViewById(R.id.offsetTextView);
		offsetSeekBar = (SeekBar) findViewById(R.id.offsetSeekBar);
		footerLayout = (LinearLayout) findViewById(R.id.footer);
		eraseButton = (ImageView) findViewById(R.id.erase);
		reverseEraseButton = (ImageView) findViewById(R.id.reverseErase);
		floodFillButton = (ImageView) findViewById(R.id.floodFill);
		colorFillButton = (ImageView) findViewById(R.id.colorFill);
		undoButton = (ImageView) findViewById(R.id.undo);
		redoButton = (ImageView) findViewById(R.id.redo);
	}

	/**
	 * Icons are resolved by resource name at run time, so a missing drawable gives id 0 instead of
	 * a build error. Undo and redo start at half alpha because both history lists start empty.
	 */
	private void initIcons() {
		eraseButton.setImageResource(getResources().getIdentifier("icon_bg_eraser",
				"drawable", getPackageName()));
		eraseButton.setOnClickListener(toolClickListener);

		reverseEraseButton.setImageResource(getResources().getIdentifier(
				"icon_undo_eraser", "drawable", getPackageName()));
		reverseEraseButton.setOnClickListener(toolClickListener);

		floodFillButton.setImageResource(getResources().getIdentifier("icon_select_area",
				"drawable", getPackageName()));
		floodFillButton.setOnClickListener(toolClickListener);

		colorFillButton.setImageResource(getResources().getIdentifier("icon_select_color",
				"drawable", getPackageName()));
		colorFillButton.setOnClickListener(toolClickListener);

		undoButton.setImageResource(getResources().getIdentifier("icon_undo_button",
				"drawable", getPackageName()));
		undoButton.setOnClickListener(toolClickListener);

		redoButton.setImageResource(getResources().getIdentifier("icon_redo_button",
				"drawable", getPackageName()));
		redoButton.setOnClickListener(toolClickListener);
		redoButton.setAlpha(0.5f);
		undoButton.setAlpha(0.5f);

		eraserBackground.setImageResource(getResources().getIdentifier("empty_background",
				"drawable", getPackageName()));

		widthTextView.setImageResource(getResources().getIdentifier("width",
				"drawable", getPackageName()));

		offsetTextView.setImageResource(getResources().getIdentifier("offset",
				"drawable", getPackageName()));

		backButton.setImageResource(getResources().getIdentifier("back_btn",
				"drawable", getPackageName()));
		nextButton.setImageResource(getResources().getIdentifier("next_btn",
				"drawable", getPackageName()));

		nextButton.setOnClickListener(navClickListener);
		backButton.setOnClickListener(navClickListener);
	}

	/**
	 * Both buttons share one rule: when EraseState.pixelsLoaded is false they leave this screen
	 * the plain way, otherwise they bring the editor activity forward with REORDER_TO_FRONT and
	 * raise EraseState.maskReady; on every path the flag is cleared afterwards.
	 */
	View.OnClickListener navClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				if (!EraseState.pixelsLoaded)
					finish();
				else {
					AppState.getInstance().activity = EraseBackgroundActivity.this;
					Intent intent = new Intent(EraseBackgroundActivity.this,
							EraserEditorActivity.class);
					setResult(RESULT_OK, intent);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);

					EraseState.maskReady = true;
				}
				EraseState.pixelsLoaded = false;
				break;
			case R.id.next: {
				// The cursor is hidden first because captureView redraws the view into its drawing
				// cache, so the snapshot stored in EraseState holds the image without the brush
				// cursor.
				eraserView.showCursor = false;
				eraserView.invalidate();
				EraseState.getInstance().sourceBitmap = captureView(eraserView);
				NewMainActivity.maxSelection = 1;

				Intent intent = new Intent(EraseBackgroundActivity.this,
						NewGalleryEraserActivity.class);
				// Without loaded pixels the gallery opens on top of this screen; with them the
				// editor is brought forward instead and the gallery intent built above goes
				// unused.
				if (!EraseState.pixelsLoaded) {
					AppState.getInstance().activity = EraseBackgroundActivity.this;
					startActivity(intent);
				} else {
					AppState.getInstance().activity = EraseBackgroundActivity.this;
					Intent intent2 = new Intent(EraseBackgroundActivity.this,
							EraserEditorActivity.class);
					setResult(RESULT_OK, intent2);
					intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent2);
					EraseState.maskReady = true;

				}
				EraseState.pixelsLoaded = false;
			}
				break;
			}
		}
	};

	/**
	 * Mirrors the back button: the default back action runs only when pixelsLoaded is false, and
	 * the flag is reset either way, so a second press falls through to the default.
	 */
	public void onBackPressed() {
		if (!EraseState.pixelsLoaded)
			super.onBackPressed();
		else {
			AppState.getInstance().activity = this;
			Intent intent = new Intent(EraseBackgroundActivity.this,
					EraserEditorActivity.class);
			setResult(RESULT_OK, intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			EraseState.maskReady = true;
		}
		EraseState.pixelsLoaded = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_erase_background);
		bindViews();
		eraserView.setEraseListener(this);
		initIcons();
		setupSeekBars();
		// The paths are read now, but decoding waits for the first focus change because the views
		// have not been measured yet and would report zero size.
		allPaths = this.getIntent().getStringArrayExtra("all_path");

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// needsInit limits the setup to the first focus gain, after layout has given eraserView a
		// real size. It is cleared before decoding, so if decoding or orientation fails the method
		// returns and later focus changes do not retry.
		if (needsInit) {
			computeScale();
			needsInit = false;
			if (allPaths == null)
				allPaths = this.getIntent().getStringArrayExtra("all_path");
			// Only the first path is used. The decode target is 125 pixels times the screen scale,
			// rounded: with scale 3.0 that is (int)(375 + 0.5) = 375 on each side, which bounds
			// memory before the exact fit below.
			bitmap = BitmapLoader
					.decodeSampledBitmap(allPaths[0], (int) ((125) * scale + 0.5f), (int) ((125) * scale + 0.5f));
			if (bitmap == null)
				return;
			bitmap = BitmapEffects.applyOrientation(getApplicationContext(), allPaths[0], bitmap);
			if (bitmap == null)
				return;
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			int eHeight = eraserView.getHeight();
			int eWidth = eraserView.getWidth();
			// fit the image inside the eraser view, keeping its aspect ratio
			float imageRatio = (float) bw / (float) bh;
			float viewRatio = (float) eWidth / (float) eHeight;
			float fitScale = 0;
			// An image wider than the view fits its width, any other fits its height. Example: a
			// 400x300 image in a 600x600 view gives 1.33 > 1, so fitScale is 1.5 and the result is
			// 600x450.
			if (imageRatio > viewRatio) {
				fitScale = (float) eWidth / (float) bw;
			} else {
				fitScale = (float) eHeight / (float) bh;

			}
			// The cast truncates toward zero, so the 400x300 example gives exactly 600x450, while
			// fractional products lose their remainder.
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bw * fitScale),
					(int) (bh * fitScale), true);

			// The view and its background get the same size and centring, so the background image
			// sits exactly behind the area that can be erased.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					(int) (bw * fitScale), (int) (bh * fitScale));
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			eraserView.setLayoutParams(layoutParams);
			eraserBackground.setLayoutParams(layoutParams);

			// The view receives a mutable copy to draw on, a blank ARGB_4444 buffer with its own
			// canvas, the scaled original, and an ARGB_8888 layer cleared to fully transparent;
			// all four share the fitted size, so their pixels line up one to one.
			eraserView.imageBitmap = bitmap.copy(bitmap.getConfig(), true);
			eraserView.backupBitmap = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_4444);
			eraserView.tempCanvas = new Canvas(eraserView.backupBitmap);
			eraserView.scaledBitmap = bitmap;

			eraserView.setScratchWidth(AppState.scratchWidth);

			eraserView.erasedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			eraserView.erasedBitmap.eraseColor(0);
			// Forces a full redraw with the current global brush width, then marks the erase
			// button as the selected tool.
			refreshEraserIfExist(null);
			eraseButton.setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected",
					"drawable", getPackageName()));
			reverseEraseButton.setBackgroundColor(0);
		}
	}

	/**
	 * Sets redrawAll so the next draw repaints everything, reapplies AppState.scratchWidth and
	 * schedules that draw; the View parameter is not read, so null is accepted.
	 */
	public void refreshEraserIfExist(View v) {
		eraserView.redrawAll = true;

		if (!eraserView.eraseMode) {
			eraserView.setScratchWidth(AppState.scratchWidth);
		} else {
			eraserView.setScratchWidth(AppState.scratchWidth);
		}
		initDefaults();
		eraserView.invalidate();
	}

	private void initDefaults() {
	}

	/**
	 * setProgress runs before the listeners are attached, so the centred starting offset does not
	 * fire onProgressChanged, and AppState.cursorOffsetValue stays unchanged until the user moves
	 * the bar.
	 */
	private void setupSeekBars() {
		widthSeekBar.setMax(100);

		offsetSeekBar.setMax(100);
		offsetSeekBar.setProgress(offsetSeekBar.getMax() / 2);

		// seekbar change listeners
		widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Width goes into the static AppState.scratchWidth, which onWindowFocusChanged and
				// refreshEraserIfExist reapply; progress runs from 0 to 100.
				AppState.scratchWidth = progress;
				eraserView.setScratchWidth(AppState.scratchWidth);
				eraserView.invalidate();
			}
		});

		offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// offset is centred on the middle of the bar and scaled by the zoom
				AppState.cursorOffsetValue = (int) (4 * (offsetSeekBar
						.getProgress() - (offsetSeekBar.getMax() / 2)) * (eraserView.zoom));
				eraserView.cursorOffset = AppState.cursorOffsetValue;
				eraserView.invalidate();
			}
		});
	}

	/**
	 * Exactly one of the four tool buttons carries the selected background at a time, and the
	 * others are cleared to transparent. Brush tools show the cursor and turn off both tap fills,
	 * while each fill tool turns on its own tap flag, turns off the other and hides the cursor.
	 */
	View.OnClickListener toolClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.erase:
				eraserView.setDrawMode();
				eraseButton.setBackgroundResource(getResources().getIdentifier(
						"sub_footer_btn_selected", "drawable", getPackageName()));
				reverseEraseButton.setBackgroundColor(0);
				floodFillButton.setBackgroundColor(0);
				colorFillButton.setBackgroundColor(0);
				eraserView.eraseTapEnabled = false;
				eraserView.colorTapEnabled = false;
				eraserView.showCursor = true;
				break;
			case R.id.reverseErase:
				eraserView.setEraseMode();
				reverseEraseButton.setBackgroundResource(getResources().getIdentifier(
						"sub_footer_btn_selected", "drawable", getPackageName()));
				eraseButton.setBackgroundColor(0);
				floodFillButton.setBackgroundColor(0);
				colorFillButton.setBackgroundColor(0);
				eraserView.eraseTapEnabled = false;
				eraserView.colorTapEnabled = false;
				eraserView.showCursor = true;
				break;
			case R.id.floodFill:
				eraserView.eraseTapEnabled = true;
				eraserView.colorTapEnabled = false;
				floodFillButton.setBackgroundResource(getResources().getIdentifier(
						"sub_footer_btn_selected", "drawable", getPackageName()));
				eraseButton.setBackgroundColor(0);
				reverseEraseButton.setBackgroundColor(0);
				colorFillButton.setBackgroundColor(0);
				eraserView.showCursor = false;
				break;
			case R.id.colorFill:
				eraserView.eraseTapEnabled = false;
				eraserView.colorTapEnabled = true;
				colorFillButton.setBackgroundResource(getResources().getIdentifier(
						"sub_footer_btn_selected", "drawable", getPackageName()));
				eraseButton.setBackgroundColor(0);
				reverseEraseButton.setBackgroundColor(0);
				floodFillButton.setBackgroundColor(0);
				eraserView.showCursor = false;
				break;
			case R.id.undo:
				// Both lists act as stacks whose top is the last element. Undo pops the newest
				// action, calls the view method that matches its type code, moves the action to
				// the redo list and dims the undo button once nothing remains.
				if (undoStack.size() > 0) {
					UndoAction undo = undoStack.remove(undoStack.size() - 1);
					switch (undo.type) {
					case 0:
						eraserView.undo();
						break;
					case 1:
						eraserView.undoEraseTap();
						break;
					case 2:
						eraserView.undoDrawTap();
						break;
					default:
						break;
					}
					redoStack.add(undo);

					redoButton.setAlpha(1f);
					if (undoStack.size() == 0)
						undoButton.setAlpha(0.5f);
				}
				break;
			case R.id.redo:
				// Redo pops the newest undone action, replays it through the view method for its
				// type, relights the undo button and dims redo once its list is empty.
				if (redoStack.size() > 0) {
					UndoAction redo = redoStack.remove(redoStack.size() - 1);
					switch (redo.type) {
					case 0:
						eraserView.redo();
						undoStack.add(redo);
						break;
					case 1:
						eraserView.redoEraseTap();
						break;
					case 2:
						eraserView.redoDrawTap();
						break;
					default:
						break;
					}
					undoButton.setAlpha(1f);
					if (redoStack.size() == 0)
						redoButton.setAlpha(0.5f);
				}
				break;
			}
		}
	};

	// type: 0 = stroke, 1 = flood fill, 2 = color fill
	public class UndoAction {
		/**
		 * The entry holds no pixel data; it only selects which of the view's undo or redo methods
		 * to call.
		 */
		public int type = 0;

		public UndoAction(int type) {
			this.type = type;
		}
	}

	/**
	 * An entry is added only when the view reports a finished edit, and any new edit empties the
	 * redo list.
	 */
	public ArrayList<UndoAction> undoStack = new ArrayList<>();
	public ArrayList<UndoAction> redoStack = new ArrayList<>();

	@Override
	public void onStrokeStart(float x, float y) {
		// Redo history is dropped as soon as a new stroke begins, before onStrokeEnd records it.
		redoStack.clear();
	}

	@Override
	public void onStrokeEnd() {
		undoStack.add(new UndoAction(0));
		undoButton.setAlpha(1f);
		redoStack.clear();
		redoButton.setAlpha(0.5f);
	}

	@Override
	public void onFloodFill(boolean skipHistory) {
		// skipHistory lets the view report a fill that leaves the history alone; otherwise the
		// fill is recorded as type 1 and redo history is dropped, as for a stroke.
		if (!skipHistory) {
			undoStack.add(new UndoAction(1));
			undoButton.setAlpha(1f);
			redoStack.clear();
			redoButton.setAlpha(0.5f);
		}
	}

	@Override
	public void onColorFill(boolean skipHistory) {
		// Same rule as onFloodFill, recorded as type 2.
		if (!skipHistory) {
			undoStack.add(new UndoAction(2));
			undoButton.setAlpha(1f);
			redoStack.clear();
			redoButton.setAlpha(0.5f);
		}
	}

	public String[] allPaths;

	/**
	 * Stays zero until computeScale runs; onWindowFocusChanged calls computeScale before decoding
	 * with it.
	 */
	public float scale = 0;
	boolean needsInit = true;

	// picks a scale factor from the screen diagonal in inches
	public void computeScale() {
		// Density is doubled above 9 inches and multiplied by 1.5 above 6. Example: 1080x1920
		// pixels at 480 dpi is 2.25 by 4 inches, a diagonal of about 4.59, so scale stays at the
		// density of 3.0.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		double widthInches = (double) metrics.widthPixels
				/ (double) metrics.densityDpi;
		double heightInches = (double) metrics.heightPixels
				/ (double) metrics.densityDpi;
		double screenInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
		scale = metrics.density;
		if (screenInches > 9)
			scale *= 2.0f;
		else if (screenInches > 6)
			scale *= 1.5;
		maxWidth = metrics.widthPixels / 10 - 10;
	}

	/**
	 * Turns on the drawing cache and clears its background colour for the capture, then restores
	 * both settings. The cache bitmap is copied with createBitmap before destroyDrawingCache, so
	 * the result outlives the cache; null is returned when no cache could be built.
	 */
	private Bitmap captureView(View view) {
		view.clearFocus();
		view.setPressed(false);
		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);
		int color = view.getDrawingCacheBackgroundColor();
		view.setDrawingCacheBackgroundColor(0);
		// An earlier cache made with a non-zero background colour is dropped, so the rebuild uses
		// the transparent one.
		if (color != 0) {
			view.destroyDrawingCache();
		}
		view.buildDrawingCache();
		Bitmap cacheBitmap = view.getDrawingCache();
		if (cacheBitmap == null) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheBackgroundColor(color);
		return bitmap;

	}

	@Override
	protected void onStop() {
		// Resources are freed only when the activity is really finishing, not when it is merely
		// covered by the gallery or editor and may be reordered back to the front.
		if (isFinishing()) {
			releaseResources();
		}
		super.onStop();
	}

	protected boolean released = false;

	protected void releaseResources() {
		// The released flag makes the method idempotent, so a second call does not recycle the
		// bitmap again or repeat the view's release.
		if (released)
			return;
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (eraserView != null) {
			eraserView.releaseResources();
		}

		released = true;
	}

}
