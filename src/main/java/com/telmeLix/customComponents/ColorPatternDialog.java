/*
 * Shows a dialog for picking either a solid color (six-column grid) or a pattern (four-column grid
 * with rendered thumbnails). A pick is applied to the editor's canvas background, or, when no
 * editor is given, written into the shared EraseState buffers. The grid fills asynchronously. The
 * first window focus and each tab click start a PickerLoadTask, which rebuilds the layout manager
 * on the UI thread, loads items off it, then hands them to the adapter. The loading flag blocks
 * tab switches while a load runs. dismiss cancels the pending load, clears the AppState dialog
 * flags, frees thumbnails and items, and then calls the dismiss callback.
 */
package com.telmeLix.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.models.CmsItem;
import com.telmeLix.CollageEditorActivity;
import com.telmeLix.EditorActivity;
import com.telmeLix.adapters.DialogAdapter;
import com.telmeLix.gpuimage.GpuImageProcessor;
import com.telmeLix.helpers.PreferenceStore;
import com.telmeLix.helpers.eraser.EraseState;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ColorPatternDialog extends Dialog
{
	LinearLayout patternLayout;
	LinearLayout paletteLayout;
	ImageView patternButton;
	ImageView paletteButton;
	RecyclerView gridView;
	DialogAdapter adapter;
	ImageView backButton;
	ImageView cancelButton;
	RelativeLayout headLayout;
	LinearLayout bottomContainer;
	Context context;
	EditorActivity editor;
	/**
	 * Passed to the adapter as its mode and to ToolIconLoader to choose which items load.
	 */
	int sourceId;
	/**
	 * Set when an item is clicked; nothing in this class clears it.
	 */
	public boolean itemPicked;
	ArrayList<Bitmap> bitmaps;
	public ArrayList<Integer> textureIds;
	public ArrayList<String> textureNames;
	public ArrayList<CmsItem> items;
	public ImageView progressBar;
	/**
	 * Makes the margin setup and first load in onWindowFocusChanged run once per dialog.
	 */
	boolean firstFocus;
	boolean needsTextures;
	/**
	 * True means solid-color mode with 6 columns; false means pattern mode with 4 columns.
	 */
	boolean sixColumns;
	/**
	 * Static, so the last clicked position is shared by all instances and outlives the dialog.
	 */
	static int lastPosition = -1;
	GridLayoutManager layoutManager;
	/**
	 * colorDialogOpen stays true until dismiss clears it. dismiss calls dismissCallback with no
	 * null check, so it must be non-null.
	 */
	public ColorPatternDialog(Context context, EditorActivity editor, int sourceId, DismissCallback dismissCallback)
	{
		super(context,R.style.AppCombatDialog);
		AppState.colorDialogOpen = true;
		this.context = context;
		this.editor = editor;
		this.sourceId = sourceId;
		firstFocus = true;
		needsTextures = true;
		// Reopens on the tab used last: pattern mode follows a set patternSelected, or a
		// bufferLeft of 1, which a pattern pick sets.
		if(this.editor!=null)
		this.sixColumns = AppState.patternSelected? false: true;
		else
		sixColumns = EraseState.bufferLeft == 1?false:true;
		this.dismissCallback = dismissCallback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);
		progressBar = (ImageView) findViewById(R.id.progressBar);
		initViews();
		hideSystemUi();
	}

	public void hideSystemUi()
	{
		// HONEYCOMB_MR2 is API 13, so the low-profile flag applies from API 14 on.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Sizes are read on first focus because views have no height before layout. A 1000 px
		// header gives a 92 px top margin. The bottom margin or padding equals the tab bar height,
		// so the last row is not hidden behind the tabs.
		if(firstFocus)
		{
			if(headLayout != null)
			{
				float margin = headLayout.getHeight() * 0.092f;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
				params.setMargins(0, (int) margin, 0, paletteLayout.getHeight());
			} else
			{
				gridView.setPadding(0, 0, 0, paletteLayout.getHeight());
			}
			// From API 11 on, the thread pool executor is used so this load does not queue behind
			// other AsyncTasks on the serial default executor.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new PickerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[])null);
			} else new PickerLoadTask().execute((Boolean[]) null);
			firstFocus = false;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Safe to call before onCreate: items is stored and passed to the adapter in initViews; after
	 * that the adapter is updated in place.
	 */
	public void setItems(ArrayList<CmsItem> items)
	{
		this.items = items;
		if(adapter != null)
		{
			adapter.ads = items;
			// View types are rebuilt before notifying, so full-width rows match the new ads list.
			adapter.buildViewTypes();
			adapter.notifyDataSetChanged();
		}
	}




	/**
	 * The lookup captures this layoutManager, so it must be called again after each new
	 * GridLayoutManager.
	 */
	private void setupSpanSizeLookup() {
		if(layoutManager==null)return;
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int i) {
				// every (spanCount * 3 + 1)-th item takes a whole row
				boolean b = adapter!=null && adapter.ads!=null && adapter.ads.size()>0?true:false;
				// Position 0, and every position when there are no ads, spans one column.
				if(i==0)return 1;
				if(!b)return 1;
					// With 4 columns, n is 12, so positions 12, 25 and 38 span the whole row.
					int n = layoutManager.getSpanCount()*3;
				b = isRowEnd(i, n);
				if(b){
					com.immersion.content.Logger.log("TAGG",""+i);
					return layoutManager.getSpanCount();
				}
				else return 1;
			}
		});
	}

	/**
	 * True when i+1 is a multiple of n+1, that is, for i = n, 2n+1, 3n+2 and so on.
	 */
	private boolean isRowEnd(int i,
							 int n) {
		return (i+1)%(n+1)==0;
	}

	/**
	 * Sets up the grid for the current mode and publishes the span count to
	 * PickerDialog.spanCount. It then binds the tabs and buttons and shows the tab bar only if
	 * pattern drawables exist.
	 */
	private void initViews()
	{
		gridView = (RecyclerView) findViewById(R.id.dialogGridView);
		if(sixColumns)
		{
			layoutManager = new GridLayoutManager(getContext(), 6);
			setupSpanSizeLookup();
			gridView.setLayoutManager(layoutManager);
			PickerDialog.spanCount = 6;
		}
		else
		{
			layoutManager = new GridLayoutManager(getContext(), 4);
			setupSpanSizeLookup();
			gridView.setLayoutManager(layoutManager);
			PickerDialog.spanCount = 4;
		}

		// items is still null here unless setItems ran before the dialog was shown.
		adapter = new DialogAdapter(context, sourceId, true,items, itemListener);
		gridView.setAdapter(adapter);

		headLayout = (RelativeLayout) findViewById(R.id.head);
		bottomContainer = (LinearLayout) findViewById(R.id.bottomContainer);
		paletteLayout = (LinearLayout) findViewById(R.id.palleteLayout);
		// Drawables are looked up by name at run time; getIdentifier returns 0 when a name is not
		// found.
		paletteLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_left", "drawable", context.getPackageName()));
		patternLayout = (LinearLayout) findViewById(R.id.patternLayout);
		patternLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_right", "drawable", context.getPackageName()));
		paletteButton = (ImageView) findViewById(R.id.palleteButton);
		paletteButton.setBackgroundResource(context.getResources().getIdentifier("text_color_tab","drawable", context.getPackageName()));
		paletteLayout.setOnClickListener(clickListener);
		patternButton = (ImageView) findViewById(R.id.patternButton);
		patternButton.setBackgroundResource(context.getResources().getIdentifier("pattern_tab","drawable", context.getPackageName()));
		patternLayout.setOnClickListener(clickListener);
		backButton = (ImageView) headLayout.findViewById(R.id.backButton);
		backButton.setOnClickListener(clickListener);
		cancelButton = (ImageView) headLayout.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(clickListener);
		// With no frame_texture_ drawables, the tab bar is hidden and only the grid for the
		// current mode is shown. Otherwise the active tab gets a transparent background and the
		// other keeps its button drawable.
		if(needsTextures)
		{
			loadTextures("frame_texture_");
			if(textureIds.size() == 0)
			{
				bottomContainer.setVisibility(View.GONE);
			}
			else
			{
				if(sixColumns)
				{
					paletteLayout.setBackgroundColor(Color.TRANSPARENT);
					patternLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_right", "drawable", context.getPackageName()));
				}

				else
				{
					patternLayout.setBackgroundColor(Color.TRANSPARENT);
					paletteLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_left", "drawable", context.getPackageName()));
				}


			    bottomContainer.setVisibility(View.VISIBLE);
			    paletteButton.setVisibility(View.VISIBLE);
			    patternButton.setVisibility(View.VISIBLE);
			    backButton.setVisibility(View.VISIBLE);
				needsTextures = false;
			}
			needsTextures = false;
		}
	}

	/**
	 * Replaces textureIds and textureNames with every R.drawable field whose name starts with
	 * key, keeping the two lists index-aligned. Order follows getFields, which Java does not fix,
	 * and a name with no matching drawable yields id 0.
	 */
	public void loadTextures(String key)
	{
		Field[]  fields = R.drawable.class.getFields();
		textureIds = new ArrayList<Integer>();
		textureNames = new ArrayList<String>();
		for(Field field : fields)
		{
			if(field.getName().startsWith(key))
			{
				fields[0].getGenericType().toString();

				int id = context.getResources().getIdentifier(field.getName(),
						"drawable", context.getPackageName());
				textureNames.add(field.getName());
				textureIds.add(id);
			}
		}
	}

	/**
	 * Back and cancel dismiss the dialog. Each tab hides the grid, swaps the tab backgrounds and
	 * reloads in its mode. Clicks on a tab are ignored while a load is running.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			if(view.getId() == R.id.backButton || view.getId() == R.id.cancelButton)
			{
				dismiss();
			} else if(view.getId() == R.id.palleteLayout)
			{
				if(!loading) {
					gridView.setVisibility(View.GONE);
					paletteLayout.setBackgroundColor(Color.TRANSPARENT);
					patternLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_right", "drawable", context.getPackageName()));
					// The mode must change before the task starts: onPreExecute reads it for the
					// span count and doInBackground reads it to choose items.
					sixColumns = true;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new PickerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[])null);
					} else new PickerLoadTask().execute((Boolean[]) null);
				}
			} else if(view.getId() == R.id.patternLayout)
			{
				if(!loading) {
					gridView.setVisibility(View.GONE);
					patternLayout.setBackgroundColor(Color.TRANSPARENT);
					paletteLayout.setBackgroundResource(context.getResources().getIdentifier("pop_up_btn_left", "drawable", context.getPackageName()));
					sixColumns = false;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new PickerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[])null);
					} else new PickerLoadTask().execute((Boolean[]) null);
				}
			}

		}
	};




	DismissCallback dismissCallback;

	/**
	 * dismiss ignores the returned value.
	 */
	public interface DismissCallback
	{
		public boolean onDismissed();
	}

	/**
	 * Records the position, applies the pick, then dismisses; always reports the click as handled.
	 */
	DialogAdapter.DialogItemListener itemListener = new DialogAdapter.DialogItemListener()
	{

		@Override
		public boolean onItemClicked(PickerItem item,int position)
		{
			lastPosition = position;
			itemPicked = true;
			// Without an editor, bufferLeft 0 with a color in bufferRight marks a color pick.
			// bufferLeft 1 with a pattern id in bufferBottom marks a pattern pick.
			if(sixColumns)// solid color
			{
				if(editor != null)
				{
					EditorActivity.centerContainer.setBackgroundColor(item.color);
					editor.bgRemoved = true;
					// The chosen color is kept in backgroundColor and saved as a decimal string under
					// "BackGroundkey".
					AppState.backgroundColor = item.color; 
					PreferenceStore.getInstance(getContext()).putString("BackGroundkey",
							String.valueOf(AppState.backgroundColor));
					((CollageEditorActivity) editor).applyDefaultFrame();
					// Cleared so the next dialog opens on the color tab.
					AppState.patternSelected = false;
				} else
				{
					EraseState.bufferLeft = 0;
					EraseState.bufferRight = item.color;
				}
			} else
			// pattern
			{
				if(editor != null)
				{
					((CollageEditorActivity) editor).setFrameBackground(item.patternId);
					AppState.selectedPatternId = item.patternId;
					AppState.patternSelected = true;
				} else
				{
					EraseState.bufferLeft = 1;
					EraseState.bufferBottom = item.patternId;
				}
			}
			dismiss();
			return true;
		}
	};

	/**
	 * One load of picker items. Setup and the adapter update run on the UI thread, item loading on
	 * a worker thread.
	 */
	public class PickerLoadTask extends AsyncTask<Boolean, Integer, Boolean>
	{
		Bitmap previewBitmap;
		ArrayList<PickerItem> pickerItems;
		GpuImageProcessor gpuFilter;

		@Override
		protected void onPreExecute()
		{
			loading = true;
			progressBar.setVisibility(View.VISIBLE);
			Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_picture);
			// The spinner repeats at most 200 times; applyResults or onCancelled stops or hides
			// it.
			rotateAnimation.setRepeatCount(200);
			progressBar.startAnimation(rotateAnimation);
			// Stored before the work starts, so dismiss can cancel this run.
			loadTask = this;
			// A new layout manager is built each load because the column count depends on the
			// mode.
			if(!sixColumns)
			{
				layoutManager = new GridLayoutManager(getContext(), 4);
				setupSpanSizeLookup();
				gridView.setLayoutManager(layoutManager);
				PickerDialog.spanCount = 4;
			}
			else
			{
				layoutManager = new GridLayoutManager(getContext(), 6);
				setupSpanSizeLookup();
				gridView.setLayoutManager(layoutManager);
				PickerDialog.spanCount = 6;
			}

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Boolean... params)
		{
			{
				ToolIconLoader loader = new ToolIconLoader();
				// Runs off the UI thread and touches no views. Only pattern mode renders
				// thumbnails.
				pickerItems = loader.getItems(sourceId,getContext(),sixColumns);
				if(!sixColumns)
				bitmaps = loader.renderThumbnails(pickerItems,sourceId,gpuFilter);
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			applyResults(result);
		}

		/**
		 * Puts the loaded items and thumbnails into the adapter, then stops the spinner and shows
		 * the grid.
		 */
		protected void applyResults(Boolean result)
		{
			// The adapter is refilled here, on the UI thread, where the grid reads it.
			adapter.mode = sourceId;
			adapter.useTextColor = sixColumns;
			// A failure while refilling the adapter is only printed; the grid is still shown.
			try
			{
				adapter.items.clear();
				adapter.clearThumbnails();
				adapter.thumbnails = bitmaps;
				adapter.updateItems(pickerItems);


			} catch(Exception e)
			{
				e.printStackTrace();
			}

			// Clearing loading at this point lets tab clicks start a new load.
			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();
			if(previewBitmap != null)
				previewBitmap.recycle();
			previewBitmap = null;
			gridView.setVisibility(View.VISIBLE);
			loading = false;
			// Re-setting the adapter rebinds the grid under the layout manager made in
			// onPreExecute.
			gridView.setAdapter(adapter);
			gridView.invalidate();

		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			reportProgress(values);
		}

		/**
		 * Passes values to the base class handler.
		 */
		protected void reportProgress(Integer... values)
		{
			super.onProgressUpdate(values);
		}

		/**
		 * Runs instead of onPostExecute after cancel, so applyResults is skipped and only the
		 * spinner is hidden.
		 */
		@Override
		protected void onCancelled()
		{
			progressBar.setVisibility(View.GONE);
		};
	}

	/**
	 * True from onPreExecute until applyResults finishes.
	 */
	public boolean loading = false;
	// The load last started; dismiss cancels it, so it does not refill the adapter afterwards.
	PickerLoadTask loadTask;

	@Override
	public void dismiss()
	{
		// cancel(false) lets doInBackground finish but stops onPostExecute from running.
		if(loadTask != null)
			loadTask.cancel(false);
		AppState.colorDialogOpen = false;
		AppState.dialogPending = false;
		
		// Returns the editor to its default menu when the photo tool is active and no operation is
		// pending.
		if(editor!=null && EditorActivity.currentTool == AppState.TOOL_PHOTO
				&&  AppState.pendingOperation == 0
				&& AppState.pendingOperation == 0)
			editor.showDefaultMenu();
	
		// The adapter is detached before bitmaps are recycled, so the grid never draws a recycled
		// bitmap.
		gridView.setAdapter(null);
		if(adapter.thumbnails != null)
			for(int i = 0; i < adapter.thumbnails.size(); i++)
			{
				if(adapter.thumbnails.get(i) != null)
				{
					adapter.thumbnails.get(i).recycle();
					adapter.thumbnails.set(i, null);
				}
			}
		if(adapter.items != null)
		{
			for(int i = 0; i < adapter.items.size(); i++)
			{
				if(adapter.items.get(i) != null)
				{
					// Payloads are dropped along with the item slots, so the items no longer hold
					// those objects.
					adapter.items.get(i).payload = null;
					adapter.items.set(i, null);
				}
			}
			adapter.items.clear();
		}
		super.dismiss();

		// Called after the window is gone; its result is not used.
		dismissCallback.onDismissed();

	}
}
