/*
 * Builds the lists of PickerItem objects that the editor's pickers show, chosen by a kind constant
 * from AppState, and renders a thumbnail bitmap for each item in such a list. It also offers
 * bitmap decoding helpers that downsample large images, and a check that, outside release mode,
 * reports drawables, aspect icons, colors and fonts that the enabled features in AppSettings need
 * but cannot find. getItems and findMissingResources store the Context that renderThumbnails,
 * loadResourcesByPrefix, checkResource and the feature helpers read later, so one of them must run
 * first. loadResourcesByPrefix replaces the shared resourceIds and resourceNames lists on every
 * call, so each caller reads them right after loading. The TAG_FILTER branch of getItems decodes
 * lookupBitmap before it creates any filter that needs it.
 */
package com.telmeLix.helpers.session;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import com.Love.Text.Photo.Booth.Studio.R;
import com.melteVan.util.DeviceUtils;
import com.telmeLix.customComponents.PickerItem;
import com.telmeLix.gpuimage.aa;
import com.telmeLix.gpuimage.ab;
import com.telmeLix.gpuimage.ac;
import com.telmeLix.gpuimage.ad;
import com.telmeLix.gpuimage.ae;
import com.telmeLix.gpuimage.MonochromeFilter;
import com.telmeLix.gpuimage.ah;
import com.telmeLix.gpuimage.ai;
import com.telmeLix.gpuimage.ak;
import com.telmeLix.gpuimage.al;
import com.telmeLix.gpuimage.BrightnessFilter;
import com.telmeLix.gpuimage.an;
import com.telmeLix.gpuimage.ao;
import com.telmeLix.gpuimage.ap;
import com.telmeLix.gpuimage.aq;
import com.telmeLix.gpuimage.ar;
import com.telmeLix.gpuimage.as;
import com.telmeLix.gpuimage.TwoInputFilter;
import com.telmeLix.gpuimage.VignetteFilter;
import com.telmeLix.gpuimage.ay;
import com.telmeLix.gpuimage.Convolution3x3Filter;
import com.telmeLix.gpuimage.d;
import com.telmeLix.gpuimage.f;
import com.telmeLix.gpuimage.g;
import com.telmeLix.gpuimage.h;
import com.telmeLix.gpuimage.i;
import com.telmeLix.gpuimage.j;
import com.telmeLix.gpuimage.k;
import com.telmeLix.gpuimage.m;
import com.telmeLix.gpuimage.n;
import com.telmeLix.gpuimage.o;
import com.telmeLix.gpuimage.p;
import com.telmeLix.gpuimage.q;
import com.telmeLix.gpuimage.r;
import com.telmeLix.gpuimage.s;
import com.telmeLix.gpuimage.t;
import com.telmeLix.gpuimage.u;
import com.telmeLix.gpuimage.ImageFilter2;
import com.telmeLix.gpuimage.FilterGroup;
import com.telmeLix.gpuimage.x;
import com.telmeLix.gpuimage.y;
import com.telmeLix.gpuimage.z;
import com.telmeLix.settings.AppSettings;
import com.telmeLix.settings.FontEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Ucitavanje ikonica za alate
 */
public class ToolIconLoader {
	/**
	 * Last palette built by generateColorPalette, replaced on every call; getItems works from the
	 * returned list through a local variable of the same name.
	 */
	ArrayList<Integer> colors;
	/**
	 * Context stored by getItems and findMissingResources; methods that run before either of them
	 * see it as null and throw on their first resource lookup.
	 */
	Context			   context;
	/**
	 * Parallel to resourceNames: entry i is the drawable id of the field named
	 * resourceNames.get(i). Both lists are rebuilt by each loadResourcesByPrefix call.
	 */
	public ArrayList<Integer> resourceIds = new ArrayList<Integer>();
	public ArrayList<String> resourceNames = new ArrayList<String>();
	/**
	 * Lookup image decoded in the TAG_FILTER branch of getItems and handed by instantiateFilter to
	 * each two-input filter it creates.
	 */
	Bitmap lookupBitmap;
	/**
	 * Static flag read only by the aspect-icon check in findMissingResources, where true together
	 * with collage-only mode holds back the message about extra aspect icons.
	 */
	public static boolean isReady;
	
	/*
	 * vraca ikonice ovisnosti parametra kind - jedan get ne vraca ujedno liste drugih tipova 
	 */
	public ArrayList<PickerItem> getItems(int kind, Context context, boolean isGradient) {
		// Builds the item list for one kind; kinds outside the tested constants give an empty
		// list. Each branch either reads AppSettings, AppState or the color palette, or scans
		// R.drawable by prefix and turns numbered drawable names into items. The shared reverse at
		// the end sets the final order.
		ArrayList<PickerItem> items = new ArrayList<PickerItem>();
		// Stored before anything else, because loadResourcesByPrefix, checkResource and a later
		// renderThumbnails call all read the field rather than the parameter.
		this.context = context;
		
		// Any exception in a branch, such as an aspect string without a colon or a name that is
		// not found, ends the branch early; the items built so far are still returned.
		try {
			if (kind == AppState.OPTION_ASPECT) {
				for (String sAspect : AppSettings.getInstance(context).getAspects()) {
					// An aspect such as "4:3" becomes "4_3" for drawable names. A string without
					// ':' throws on sides[1], which the outer catch absorbs.
					String[] sides = sAspect.split(":");
					String aspect = sides[0]+"_"+sides[1];
					PickerItem item = new PickerItem();
					// getIdentifier returns 0 when no drawable has that name, so a 0 here falls
					// back to the icon_aspect_ name. If both are absent, patternId stays 0 and the
					// label still carries the icon_aspect_ name.
					int resource = context.getResources().getIdentifier("aspect_" + aspect, "drawable", context.getPackageName());
					if (resource == 0) {
						resource = context.getResources().getIdentifier("icon_aspect_" + aspect, "drawable", context.getPackageName());
						item.label = "icon_aspect_" + aspect;
					} else {
						item.label = "aspect_" + aspect;
					}
					item.patternId = resource;
					checkResource(item.label);
					item.kind = AppState.OPTION_ASPECT;
					item.name = sAspect;
					items.add(item);
				}
				// Reversed here and reversed again at the end, so aspects come out in the order
				// getAspects returns them.
				Collections.reverse(items);
				
			} else if (kind == AppState.MODE_BACKGROUND || kind == AppState.TEXT_COLOR_SET || kind == AppState.MODE_PICK_COLOR) {
				// The same palette serves all three kinds, so background, text and pick-color
				// pickers show the same 222 colors, in palette order after the two reverses.
				ArrayList<Integer> colors = generateColorPalette();
				for (int color : colors) {
					PickerItem item = new PickerItem();
					item.color = color;
					item.enabled = true;
					// All three color kinds produce TEXT_COLOR_SET items.
					item.kind = AppState.TEXT_COLOR_SET;
					items.add(item);
				}
				Collections.reverse(items);
				
			} else if (kind == AppState.TAG_FRAME) {
				// Expected as "W:H"; it selects frame drawables for the current aspect, such as
				// frame_pattern_16_9_3 for "16:9" and index 3.
				String sAspect = AppState.aspectRatio;
				// Counts every pattern icon, but a pattern becomes an item only when its
				// aspect-specific frame drawable also exists, so icons without a frame for this
				// aspect are skipped.
				loadResourcesByPrefix("icon_frame_pattern_");

				for (int i = resourceIds.size() - 1; i >= 0; i--) {
					int res = context.getResources().getIdentifier("frame_pattern_" + sAspect.split(":")[0] + "_" + sAspect.split(":")[1] + "_" + (i + 1), "drawable",
							context.getPackageName());
					if (res > 0) {
						// Looks the icon up by name rather than by loop position, because
						// resourceNames follows getFields order, not numeric order. If
						// icon_frame_pattern_(i+1) is not in the list, indexOf gives -1, get
						// throws, and the outer catch ends the branch.
						int iconIndex = resourceNames.indexOf("icon_frame_pattern_" + (i + 1));
						PickerItem item = new PickerItem();
						item.patternId = resourceIds.get(iconIndex);
						item.name = resourceNames.get(iconIndex);
						// Parses the number after the prefix, so icon_frame_pattern_7 gives index
						// 7, the same as i + 1.
						item.index = Integer.parseInt(resourceNames.get(iconIndex).substring("icon_frame_pattern_".length(), resourceNames.get(iconIndex).length()));

						item.kind = AppState.TAG_FRAME;
						items.add(item);
					}
				}
				
				// Replaces the pattern lists with the default-frame icons; the default items are
				// built by the same name-matching steps as the pattern items above.
				loadResourcesByPrefix("icon_frame_default_");
				for (int i = resourceIds.size() - 1; i >= 0; i--) {
					int res = context.getResources().getIdentifier(
							"frame_default_" + sAspect.split(":")[0] + "_" + sAspect.split(":")[1] + "_" + (i + 1), "drawable", context.getPackageName());
					if (res > 0) {
						int iconIndex = resourceNames.indexOf("icon_frame_default_" + (i + 1));
						PickerItem item = new PickerItem();
						item.patternId = resourceIds.get(iconIndex);
						item.name = resourceNames.get(iconIndex);
						item.index = Integer.parseInt(resourceNames.get(iconIndex).substring("icon_frame_default_".length(), resourceNames.get(iconIndex).length()));

						item.kind = AppState.TAG_FRAME;
						items.add(item);
					}
				}

				// Added last, so after the final reverse no_frame is the first entry in the
				// picker.
				PickerItem item = new PickerItem();
				item.patternId = context.getResources().getIdentifier("no_frame", "drawable", context.getPackageName());
				item.name = "no_frame";
				item.kind = AppState.TAG_FRAME;
				items.add(item);

			} else if (kind == AppState.MODE_FRAME_PATTERN) {
				// Gradient mode shows solid colors. enabled = true tells renderThumbnails to fill
				// the thumbnail with item.color instead of decoding patternId.
				if (isGradient) {
					ArrayList<Integer> colors = generateColorPalette();
					for (int color : colors) {
						PickerItem item = new PickerItem();
						item.color = color;
						item.enabled = true;
						item.kind = AppState.MODE_FRAME_PATTERN;
						item.patternId = AppState.colorThumbId;
						items.add(item);
					}
					Collections.reverse(items);
				} else {
					// Texture items keep enabled = false so renderThumbnails decodes patternId.
					// Nothing reverses them in this branch, so the final reverse shows them in
					// reverse getFields order.
					loadResourcesByPrefix("frame_texture_");
					for (int i = 0; i < resourceIds.size(); i++) {
						PickerItem item = new PickerItem();
						item.patternId = resourceIds.get(i);
						item.enabled = false;
						item.kind = AppState.MODE_FRAME_PATTERN;
						items.add(item);
					}
				}

			} else if (kind == AppState.OPTION_BRUSH) {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// Each stroke size is the screen width divided by a divisor. On a screen 1080
				// pixels wide, icon 1 to 6 get names 21, 32, 45, 72, 127 and 216, because the int
				// cast truncates 1080/50 = 21.6 to 21.
				float[] sizes = { 50f, 33f, 23.5f, 15f, 8.5f, 5f };

				for (int i = 0; i < 6; i++) {
					PickerItem item = new PickerItem();
					item.kind = AppState.OPTION_BRUSH;
					item.patternId = context.getResources().getIdentifier("icon_brush_stroke_" + (i + 1), "drawable", context.getPackageName());
					item.label = "icon_brush_stroke_" + (i + 1);
					item.name = String.valueOf((int) (dm.widthPixels / sizes[i]));
					items.add(item);
				}
				Collections.reverse(items);

			} else if (kind == AppState.drawSubTool) {
				// Same icons and sizes as OPTION_BRUSH; only the kind stored on each item differs.
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				float[] sizes = { 50f, 33f, 23.5f, 15f, 8.5f, 5f };
				for (int i = 0; i < 6; i++) {
					PickerItem item = new PickerItem();
					item.kind = AppState.drawSubTool;
					item.patternId = context.getResources().getIdentifier("icon_brush_stroke_" + (i + 1), "drawable", context.getPackageName());
					item.label = "icon_brush_stroke_" + (i + 1);
					item.name = String.valueOf((int) (dm.widthPixels / sizes[i]));
					items.add(item);
				}
				Collections.reverse(items);

			} else if (kind == AppState.OPTION_ERASER) {
				// Same six divisors as the brush, with eraser_stroke_ drawables; eraser_stroke_1
				// to 6 are the names findMissingResources checks under isDraw.
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				float[] sizes = { 50f, 33f, 23.5f, 15f, 8.5f, 5f };
				for (int i = 0; i < 6; i++) {
					PickerItem item = new PickerItem();
					item.kind = AppState.OPTION_ERASER;
					item.patternId = context.getResources().getIdentifier("eraser_stroke_" + (i + 1), "drawable", context.getPackageName());
					item.label = "eraser_stroke_" + (i + 1);
					item.name = String.valueOf((int) (dm.widthPixels / sizes[i]));
					items.add(item);
				}
				Collections.reverse(items);

			} else if (kind == AppState.eraserTool) {
				// Duplicate of the OPTION_ERASER list tagged with eraserTool as its kind.
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				float[] sizes = { 50f, 33f, 23.5f, 15f, 8.5f, 5f };

				for (int i = 0; i < 6; i++) {
					PickerItem item = new PickerItem();
					item.kind = AppState.eraserTool;
					item.patternId = context.getResources().getIdentifier("eraser_stroke_" + (i + 1), "drawable", context.getPackageName());
					item.label = "eraser_stroke_" + (i + 1);
					item.name = String.valueOf((int) (dm.widthPixels / sizes[i]));
					items.add(item);
				}
				Collections.reverse(items);

			} else if (kind == AppState.TAG_FILTER) {
				// No reverse in this branch, so the final reverse shows the filters in the
				// opposite order to how they are added here: the vignette first and this filter
				// last.
				items.add(new PickerItem(AppState.TAG_FILTER, new h()));
				items.add(new PickerItem(AppState.TAG_FILTER, new u()));
				items.add(new PickerItem(AppState.TAG_FILTER, new ay()));
				items.add(new PickerItem(AppState.TAG_FILTER, new ar()));
				items.add(new PickerItem(AppState.TAG_FILTER, new aq()));
				items.add(new PickerItem(AppState.TAG_FILTER, new ah()));
				items.add(new PickerItem(AppState.TAG_FILTER, new ae()));
				items.add(new PickerItem(AppState.TAG_FILTER, new ab()));
				items.add(new PickerItem(AppState.TAG_FILTER, new z()));
				items.add(new PickerItem(AppState.TAG_FILTER, new f()));
				items.add(new PickerItem(AppState.TAG_FILTER, new ao()));
				items.add(new PickerItem(AppState.TAG_FILTER, new as()));
				
				items.add(new PickerItem(AppState.TAG_FILTER, new an()));
				items.add(new PickerItem(AppState.TAG_FILTER, new ai()));
				items.add(new PickerItem(AppState.TAG_FILTER, new ad()));
				items.add(new PickerItem(AppState.TAG_FILTER, new p()));
				items.add(new PickerItem(AppState.TAG_FILTER, new g()));
				items.add(new PickerItem(AppState.TAG_FILTER, new d()));
				items.add(new PickerItem(AppState.TAG_FILTER, new y()));
				
				// Must run before the instantiateFilter calls below, since each of them passes
				// this bitmap to setBitmap; a missing drawable leaves it null.
				lookupBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("amatorka2", "drawable", context.getPackageName()));

				// instantiateFilter returns null when construction fails, so an item built here
				// can carry a null payload.
				items.add(new PickerItem(AppState.TAG_FILTER, instantiateFilter(context,t.class)));
				items.add(new PickerItem(AppState.TAG_FILTER, instantiateFilter(context,r.class)));
				items.add(new PickerItem(AppState.TAG_FILTER, instantiateFilter(context,n.class)));
				items.add(new PickerItem(AppState.TAG_FILTER, instantiateFilter(context,j.class)));
				items.add(new PickerItem(AppState.TAG_FILTER, instantiateFilter(context,i.class)));
				items.add(new PickerItem(AppState.TAG_FILTER, instantiateFilter(context, o.class)));
				// Built with an intensity of 1.0 and a four-component color vector.
				items.add(new PickerItem(AppState.TAG_FILTER, new MonochromeFilter(1.0f, new float[] { 0.6f, 0.45f, 0.3f, 1.0f })));

				items.add(new PickerItem(AppState.TAG_FILTER, new ak(1.0f)));
				items.add(new PickerItem(AppState.TAG_FILTER, new s()));
				items.add(new PickerItem(AppState.TAG_FILTER, new ap()));
				items.add(new PickerItem(AppState.TAG_FILTER, new al()));
				items.add(new PickerItem(AppState.TAG_FILTER, new aa()));

				items.add(new PickerItem(AppState.TAG_FILTER, new com.telmeLix.gpuimage.e(0.5f)));
				items.add(new PickerItem(AppState.TAG_FILTER, new ac(90.0f)));

				items.add(new PickerItem(AppState.TAG_FILTER, new x(2.0f)));
				items.add(new PickerItem(AppState.TAG_FILTER, new m(2.0f)));
				items.add(new PickerItem(AppState.TAG_FILTER, new k()));

				BrightnessFilter brightness = new BrightnessFilter();
				// Set through the setter instead of a constructor argument, before the filter is
				// wrapped in its item.
				brightness.setBrightness(2.0f);
				items.add(new PickerItem(AppState.TAG_FILTER, brightness));

				Convolution3x3Filter convolution = new Convolution3x3Filter();
				convolution.setConvolutionKernel(new float[] { -1.0f, 0.0f, 1.0f, -2.0f, 0.0f, 2.0f, -1.0f, 0.0f, 1.0f });
				// FilterGroup takes these three filters in list order.
				List<ImageFilter2> filters = new LinkedList<ImageFilter2>();
				filters.add(new m());
				filters.add(new q());
				filters.add(new aa());

				items.add(new PickerItem(AppState.TAG_FILTER, new FilterGroup(filters)));
				
				PointF center = new PointF();
				center.x = 0.5f;
				center.y = 0.5f;
				// Vignette with center (0.5, 0.5), a black color and the two range values 0.3 and
				// 0.75.
				items.add(new PickerItem(AppState.TAG_FILTER, new VignetteFilter(center, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f)));

			} else if (kind == AppState.OPTION_ADD || kind == AppState.OPTION_EDIT) {
				// The count of sticker_ drawables sets the loop bound, and names are built from
				// the numbers 1..N. A gap in the numbering gives an item whose patternId is 0,
				// because res is not checked here.
				loadResourcesByPrefix("sticker_");
				// Counts down from N, so after the final reverse stickers appear as
				// sticker_1..sticker_N.
				for (int i = resourceIds.size(); i >= 1; i--) {
					int res = context.getResources().getIdentifier("sticker_" + i, "drawable", context.getPackageName());
					PickerItem item = new PickerItem();
					item.patternId = res;
					item.label = "sticker_" + i;
					if (kind == AppState.OPTION_ADD) {
						item.kind = AppState.OPTION_ADD;
					} else {
						item.kind = AppState.OPTION_EDIT;
					}
					items.add(item);
				}

			} else if (kind == AppState.TOOL_EDIT) {
				loadResourcesByPrefix("blender_");
				// Unlike stickers, a number with no blender_ drawable is skipped, so a gap
				// shortens the list instead of adding an item with id 0.
				for (int i = 1; i <= resourceIds.size(); i++) {
					int res = context.getResources().getIdentifier("blender_" + i, "drawable", context.getPackageName());
					if (res > 0) {
						PickerItem item = new PickerItem();
						item.patternId = res;
						item.label = "blender_" + i;
						item.kind = AppState.TOOL_EDIT;
						item.index = i;
						items.add(item);
					}
				}
				// With the final reverse, blenders keep ascending order, blender_1 first.
				Collections.reverse(items);

			} else if (kind == AppState.MODE_MIRROR) {
				loadResourcesByPrefix("mirror_");
				// No res check here, so a missing mirror_i gives an item with patternId 0.
				for (int i = 1; i <= resourceIds.size(); i++) {
					int res = context.getResources().getIdentifier("mirror_" + i, "drawable", context.getPackageName());
					PickerItem item = new PickerItem();
					item.patternId = res;
					item.label = "mirror_" + i;
					item.kind = AppState.MODE_MIRROR;
					item.index = i;
					items.add(item);
				}
				Collections.reverse(items);

			} else if (kind == AppState.editTool) {
				loadResourcesByPrefix("pip_");
				// Half the pip_ count is used because each layout has both pip_i and pip_i_mask,
				// the pair findMissingResources checks. For example, six pip_ drawables give
				// pip_1..pip_3.
				for (int i = 1; i <=resourceIds.size()/2; i++) {
					int res = context.getResources().getIdentifier("pip_" + i, "drawable", context.getPackageName());
					PickerItem item = new PickerItem();
					item.patternId = res;
					item.label = "pip_" + i;
					item.kind = AppState.editTool;
					item.index = i;
					items.add(item);
				}
				Collections.reverse(items);
	
			} else if (kind == AppState.MODE_TEXTURE) {
				// Same as the MODE_FRAME_PATTERN branch, including storing MODE_FRAME_PATTERN as
				// the item kind; renderThumbnails accepts either kind argument for these items.
				if (isGradient) {
					ArrayList<Integer> colors = generateColorPalette();
					for (int color : colors) {
						PickerItem item = new PickerItem();
						item.color = color;
						item.enabled = true;
						item.kind = AppState.MODE_FRAME_PATTERN;
						item.patternId = AppState.colorThumbId;
						items.add(item);
					}
					Collections.reverse(items);
				} else {
					loadResourcesByPrefix("frame_texture_");
					for (int i = 0; i < resourceIds.size(); i++) {
						PickerItem item = new PickerItem();
						item.patternId = resourceIds.get(i);
						item.enabled = false;
						item.kind = AppState.MODE_FRAME_PATTERN;
						items.add(item);
					}
				}
			}
		} catch (Exception e) {
			// Only printed; the caller gets whatever items were built before the failure.
			e.printStackTrace();
		}

		// Branches that already reversed their list come out in build order after this second
		// reverse, and the others come out reversed. For TAG_FRAME the list was pattern N..1, default
		// M..1, no_frame, so the result is no_frame, then default 1..M, then pattern 1..N. An
		// exception in any branch falls through to here, and the partial list is still reversed
		// and returned.
		Collections.reverse(items);
		return items;
	}
	
	/**
	 * Returns one bitmap per item, in item order, for the three kinds it knows; other kinds give
	 * an empty list. Each branch masks or copies a source image, and only the bitmaps held in bgd
	 * and mask at the end are recycled here.
	 */
	public ArrayList<Bitmap> renderThumbnails(ArrayList<PickerItem> items, int kind, com.telmeLix.gpuimage.GpuImageProcessor glProc) {
		ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();
		Bitmap bgd = null, mask = null;
		// The kind argument chooses this branch. The TAG_FRAME and TAG_FILTER branches test the first
		// item's kind instead, so an empty list returns no thumbnails. It uses the context stored
		// by the last getItems or findMissingResources.
		if (kind == AppState.MODE_FRAME_PATTERN || kind == AppState.MODE_TEXTURE) {
			for (PickerItem item : items) {
				// Decoded for every item, so each thumbnail is the size of the thumb_mask
				// drawable.
				mask = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));
				// The mask is drawn first so its alpha becomes the destination that the SRC_IN
				// draw below clips against.
				Bitmap newBmp = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
				Canvas c = new Canvas(newBmp);
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setFilterBitmap(true);
				p.setDither(false);
				c.drawBitmap(mask, new Matrix(), p);
				Matrix mm = new Matrix();

				Bitmap use;
				if (item.enabled) {
					// Color items become a 120×120 solid bitmap, and pattern items are scaled to
					// 120×120, so both reach the scale step with the same size.
					use = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
					use.eraseColor(item.color);
				} else {
					use = BitmapFactory.decodeResource(context.getResources(), item.patternId);
					use = Bitmap.createScaledBitmap(use, 120, 120, false);
				}

				// Stretches the 120×120 source to the mask size; a 90×90 mask gives sx = sy =
				// 0.75.
				float sx = (float) mask.getWidth() / (float) use.getWidth();
				float sy = (float) mask.getHeight() / (float) use.getHeight();

				mm.postScale(sx, sy);
				// SRC_IN keeps the source only where the mask drawn before it has alpha, so the
				// thumbnail takes the mask's shape.
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				c.drawBitmap(use, mm, p);
				thumbs.add(newBmp);
				// Freed right after drawing; the thumbnail in newBmp holds its own pixels.
				use.recycle();
			}
		} else if (items.size() > 0 && items.get(0).kind == AppState.TAG_FRAME) {
			for (PickerItem item : items) {
				if (bgd != null) {
					bgd.recycle();
				}
				// Each frame is decoded, copied into the result, and the previous original
				// recycled at the top of the next pass; the last original is recycled after the
				// loop.
				bgd = BitmapFactory.decodeResource(context.getResources(), item.patternId);
				thumbs.add(bgd.copy(bgd.getConfig(), true));
			}
		} else if (items.size() > 0 && items.get(0).kind == AppState.TAG_FILTER) {
			for (PickerItem item : items) {
				// item.payload must be an ImageFilter2; a null payload, as left by a failed
				// instantiateFilter, goes into setFilter unchanged.
				glProc.setFilter((ImageFilter2) item.payload);
				bgd = glProc.process();
				
				mask = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));
				Bitmap newBmp = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
				Canvas c = new Canvas(newBmp);
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setFilterBitmap(true);
				p.setDither(false);
				c.drawBitmap(mask, new Matrix(), p);
				Matrix mm = new Matrix();
				Paint paint = new Paint(Paint.DITHER_FLAG);
				c.drawBitmap(mask, mm, paint);

				// Both scales divide by the longer side so the whole image fits the mask. A
				// 200×100 result on a 100×100 mask gives sx = sy = 0.5, drawing it at 100×50.
				float sx = (float) mask.getWidth() / (float) Math.max(bgd.getWidth(), bgd.getHeight());
				float sy = (float) mask.getHeight() / (float) Math.max(bgd.getWidth(), bgd.getHeight());

				mm.postScale(sx, sy);
				// Centers along the shorter side only. For that 200×100 case x stays 0 and y = 50
				// − 0.5 × 50 = 25, so the image spans rows 25 to 75; a square image is offset on
				// both axes.
				mm.postTranslate((bgd.getWidth() > bgd.getHeight()) ? 0 : mask.getWidth() / 2 - sx * (bgd.getWidth() / 2),
						(bgd.getWidth() < bgd.getHeight()) ? 0 : mask.getHeight() / 2 - sy * (bgd.getHeight() / 2));

				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				c.drawBitmap(bgd, mm, p);

				thumbs.add(newBmp);
			}
			glProc.b();
		}

		// Releases the last frame original or filter output and the last mask; bitmaps already in
		// thumbs are not touched.
		if (bgd != null) {
			bgd.recycle();
		}
		if (mask != null) {
			mask.recycle();
		}
		return thumbs;
	}
	
	
	/*
	 * downScales bitmap from given path
	 */
	public static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {

		// Two passes over the file: the first only reads the dimensions into options, the second
		// decodes with a power-of-two sample size from calculateInSampleSize.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/*
	 * Calculates max inSampleSize based on given maximum width and / or height
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Doubles the sample size while both halved dimensions, divided by it, stay above the
		// request. For a 4000×3000 image and a 1000×1000 request, the halves are 2000×1500; with 1
		// the check passes and the value becomes 2; with 2 the height gives 750, which fails, so 2
		// is returned and the decode is 2000×1500.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Images already within both limits keep a sample size of 1 and decode at full size.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Creates the filter through its no-argument constructor and gives it lookupBitmap, so
	 * lookupBitmap has to be decoded first. Any failure, such as a class without an accessible
	 * no-argument constructor, is printed and gives null.
	 */
	public ImageFilter2 instantiateFilter(Context context, Class<? extends TwoInputFilter> filterClass) {
		TwoInputFilter filter;
		try {
			filter = (filterClass).newInstance();
			filter.setBitmap(lookupBitmap);
		} catch (Exception e) {
			e.printStackTrace();
			filter = null;
		}
		return filter;
	}
	
	/**
	 * Replaces resourceIds and resourceNames with every field of R.drawable whose
	 * name starts with prefix, in getFields order. Matching is by plain prefix, so "icon_aspect"
	 * also matches the "_small" variants and "icon_blender" also matches icon_blender_switch. Read
	 * the lists right after the call, because the next call replaces them. This needs context
	 * already set by getItems or findMissingResources.
	 */
	public void loadResourcesByPrefix(String prefix) {
		
		Class<R.drawable> resources = R.drawable.class;
		Field[] fields = resources.getFields();
		if(resourceIds!=null){
			resourceIds.clear();	
		}
		resourceIds = new ArrayList<Integer>();
		if(resourceNames!=null){
			resourceNames.clear();
		}
		resourceNames = new ArrayList<String>();
		
		for (java.lang.reflect.Field field : fields) {
			if (field.getName().startsWith(prefix)) {
				fields[0].getGenericType().toString();
				int resource = context.getResources().getIdentifier(field.getName(), "drawable", context.getPackageName());
				
				resourceNames.add(field.getName());
				resourceIds.add(resource);
				
			}
		}
		
	}
	
	
	
	
	/**
	 * Returns a text report with one line per problem; an empty string means nothing was found or
	 * the app is in release mode, where no check runs. Each check reads AppSettings, and several
	 * reload resourceIds through loadResourcesByPrefix, so each count is read right after its own
	 * load.
	 */
	public String findMissingResources(Context context){
		this.context = context;
		String missing = "";
		if(!DeviceUtils.isReleaseMode(context)){
			if(AppSettings.getInstance(context).isBackground()){
				missing+=checkResource("icon_bgd");
			}
			if (AppSettings.getInstance(context).isText()) {
				missing+=checkResource("icon_font");
				missing+=checkResource("icon_text");
				missing+=checkResource("icon_text_color");
				missing+=checkResource("icon_text_outline");
				missing+=checkResource("icon_text_outline_size");
				missing+=checkResource("text_btn_selected");
				missing+=checkResource("text_color_tab");
				missing+=checkResource("text_editor_bg");
			}
			if (AppSettings.getInstance(context).isDraw()) {
				missing+=checkResource("icon_draw");
				missing+=checkResource("icon_eraser");
				missing+=checkResource("icon_pick_color");
				for (int i = 1; i <= 6; i++) {
					missing+=checkResource("eraser_stroke_"+i);
				}
			}
			if (AppSettings.getInstance(context).isPhoto()) {
				missing+=checkResource("icon_photo");
				if (AppSettings.getInstance(context).isFlip()) {
					missing+=checkResource("icon_flip_x");
					missing+=checkResource("icon_flip_x_disabled");
					missing+=checkResource("icon_flip_y");
					missing+=checkResource("icon_flip_y_disabled");
				}
			}
			if (AppSettings.getInstance(context).isDuplicate()) {
				missing+=checkResource("icon_duplicate");
				missing+=checkResource("icon_duplicate_disabled");
			}
			if (AppSettings.getInstance(context).isStickers()) {
				missing+=checkResource("icon_sticker");
			}
			if (AppSettings.getInstance(context).isFrame()) {
				missing+=checkResource("icon_frame");
				missing+=checkResource("no_frame");
				
				// The number of default-frame icons sets how many numbered frames each aspect must
				// have. For aspects "1:1" and "4:3" with three icons, it expects
				// frame_default_1_1_1..3 and frame_default_4_3_1..3.
				loadResourcesByPrefix("icon_frame_default_");
				for(String sAspect : AppSettings.getInstance(this.context).getAspects()){
					for (int i = 0; i < resourceIds.size(); i++) {
						int res = context.getResources().getIdentifier("frame_default_" + sAspect.split(":")[0] + "_" + sAspect.split(":")[1] + "_" + (i + 1), "drawable",
								context.getPackageName());
						if(res<=0){
							missing+="frame_default_" + sAspect.split(":")[0] + "_" + sAspect.split(":")[1] + "_" + (i + 1)+" \n";
						}
					}
				}
				
				
				
				loadResourcesByPrefix("icon_frame_pattern_");
				// The popup buttons and tabs are required only when at least one pattern icon
				// exists.
				if(resourceIds.size()>0){
					missing+=checkResource("pop_up_btn_left");
					missing+=checkResource("pop_up_btn_right");
					missing+=checkResource("text_color_tab");
					missing+=checkResource("pattern_tab");
				}
				for(String sAspect : AppSettings.getInstance(this.context).getAspects()){
					for (int i = 0; i < resourceIds.size(); i++) {
						int res = context.getResources().getIdentifier("frame_pattern_" + sAspect.split(":")[0] + "_" + sAspect.split(":")[1] + "_" + (i + 1), "drawable",
								context.getPackageName());
						if(res<=0){
							missing+="frame_pattern_" + sAspect.split(":")[0] + "_" + sAspect.split(":")[1] + "_" + (i + 1)+" \n";
						}
					}
				}
				
			}
			
			// Plain prefix matching also picks up the _small variants, which are removed next so
			// only full-size aspect icons are counted against the aspect list.
			loadResourcesByPrefix("icon_aspect");
			for (int i = resourceNames.size() - 1; i >= 0; i--) {
				if(resourceNames.get(i).contains("_small")){
					resourceNames.remove(i);
				}
			}
			
			// More icons than configured aspects is reported unless collage is the only enabled
			// feature and isReady is true.
			if(resourceNames.size()>AppSettings.getInstance(this.context).getAspects().size() && !(
					(AppSettings.getInstance(this.context).isCollage() && !hasMultipleFeatures() && isReady) )){
				missing+="Ne trebaju vam ikonice za aspecte koji nisu ukljuceni kroz XML ili ste u modu koji ima samo jednu velicinu aspekta pa vam i ne trebaju ikonice za aspect \n";
			}
			// Fewer icons than aspects is reported only when more than one aspect is configured.
			if (resourceNames.size() < AppSettings.getInstance(this.context).getAspects().size() && AppSettings.getInstance(this.context).getAspects().size() != 1) {
				missing+="Nedostaju ikonice za neki aspect  \n";
				
			}
			if (AppSettings.getInstance(this.context).getAspects().size() == 0) {
				missing+="Morate ukljuciti barem jedan aspect !  \n";
			}
			for (String  sColor : AppSettings.getInstance(this.context).getColors()) {
				try {
					// Color entries are stored without '#', so it is added before parsing; a
					// string that parseColor rejects is listed.
					Color.parseColor("#"+sColor);
				} catch (Exception e) {
					missing+="#"+sColor+" \n";
				}
			}
			for (FontEntry  sFont : AppSettings.getInstance(this.context).getFonts()) {
				try {
					// Fonts are looked up under assets/fonts/; a missing or unreadable file shows
					// up as an exception or a null result, and both cases add the same line.
					Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/"+sFont.getFile());
					if(customFont==null){
						missing+="fonts/"+sFont.getFile()+" \n";	
					}
					
				} catch (Exception e) {
					missing+="fonts/"+sFont.getFile()+" \n";
				}
			}
			
			if(AppSettings.getInstance(this.context).isCollage()){
				// The button that opens a feature is required only when another feature is enabled
				// too, as decided by isOtherFeatureEnabled.
				if(isOtherFeatureEnabled("collage")){
					missing+=checkResource("collage_btn");
				}
				
				missing+=checkResource("collage_thumb_indicator");
				missing+=checkResource("icon_collage");	
				missing+=checkResource("remove_thumb_picture");				
			}
			if(AppSettings.getInstance(this.context).isBlender()){
				if(isOtherFeatureEnabled("blender")){
					missing+=checkResource("blenders_btn");	
				}				
				missing+=checkResource("icon_blender_switch");			
				missing+=checkResource("icon_blender_switch_sel");
				missing+=checkResource("next_btn");
				missing+=checkResource("previous_btn");
				missing+=checkResource("icon_edit");
				
				loadResourcesByPrefix("blender_");	
				// numOfBlenders is a string resource parsed as an integer; a value that is not
				// numeric throws NumberFormatException from this method, since no catch surrounds
				// it.
				if(resourceIds.size()<Integer.valueOf(this.context.getString(R.string.numOfBlenders))){
					missing+="Nema dovoljno grafike za prikaz dostupnih blendera (prikaz u dialogu) \n \nblender_1, blender_2 ... blender_"+this.context.getString(R.string.numOfBlenders);
				}
				
				// Prefix matching means icon_blender_switch and icon_blender_switch_sel also
				// count, so this message appears only when no drawable at all starts with
				// icon_blender.
				loadResourcesByPrefix("icon_blender");	
				if(resourceIds.size()==0){
					missing+="Ne postoji grafika za blender (footer u editoru) \n \nicon_blender.png";
				}
			}
			if(AppSettings.getInstance(this.context).isMirror()){
				if(isOtherFeatureEnabled("mirror")){
					missing+=checkResource("mirrors_btn");	
				}
				
				missing+=checkResource("next_btn");
				missing+=checkResource("previous_btn");
				missing+=checkResource("icon_edit");
				
				loadResourcesByPrefix("mirror_");	
				// Same count check as for blenders, against the numOfMirrors string resource.
				if(resourceIds.size()<Integer.valueOf(this.context.getString(R.string.numOfMirrors))){
					missing+="Nema dovoljno grafike za prikaz dostupnih mirrora (prikaz u dialogu) \n \nmirror_1, mirror_2 ... mirror_"+this.context.getString(R.string.numOfMirrors);
				}
				
				loadResourcesByPrefix("icon_mirror");	
				if(resourceIds.size()==0){
					missing+="Ne postoji grafika za mirror (footer u editoru) \n \nicon_mirror.png";
				}
			}
			if(AppSettings.getInstance(this.context).isPip()){
				missing+=checkResource("icon_picture_in_picture2");
				missing+=checkResource("icon_picture_in_picture2_sel");
				missing+=checkResource("icon_picture_in_picture3");
				missing+=checkResource("icon_picture_in_picture3_sel");
				
			}
			if(AppSettings.getInstance(this.context).isPip()){
				loadResourcesByPrefix("pip_");
				// Half the pip_ count is the number of layouts; each needs pip_i and pip_i_mask.
				// For example, six pip_ drawables check pip_1..pip_3 and their masks.
				for (int i = 0; i < resourceIds.size()/2; i++) {
					missing+=checkResource("pip_"+(i+1)+"_mask");
					missing+=checkResource("pip_"+(i+1));
				}
				if(isOtherFeatureEnabled("pip")){
					missing+=checkResource("picture_in_picture_btn");
				}
				
				missing+=checkResource("picture_in_picture");
			}
			if (AppSettings.getInstance(this.context).isFaceSwap()) {
				if(isOtherFeatureEnabled("faceSwap")){
					missing+=checkResource("face_swap_btn");
				}
				
				missing+=checkResource("face_select");
				// Either face_swap or face_shuffle is enough; the message is added only when both
				// lookups return 0.
				int id = this.context.getResources().getIdentifier("face_swap", "drawable", this.context.getPackageName());
				if(id==0){
					id = this.context.getResources().getIdentifier("face_shuffle", "drawable", this.context.getPackageName());
					if(id==0){
						missing+="Nedostaje face_shuffle ili face_swap \n";
					}
				}
				missing+=checkResource("radial");
			}
			if (AppSettings.getInstance(this.context).isSplash()) {
				if(isOtherFeatureEnabled("splash")){
					missing+=checkResource("color_splash_btn");
				}				
				missing+=checkResource("color_splash");
			}
			// The free-edit button is needed only when single-photo mode is on together with at
			// least one of the other listed features.
			if (AppSettings.getInstance(this.context).isSinglePhoto() && (AppSettings.getInstance(this.context).isCollageNew()|| AppSettings.getInstance(this.context).isSplash() ||
					AppSettings.getInstance(this.context).isBlender() || AppSettings.getInstance(this.context).isMirror() || AppSettings.getInstance(this.context).isFaceSwap() || AppSettings.getInstance(this.context).isPip())) {
				missing+=checkResource("free_edit_btn");
			}
			if (AppSettings.getInstance(this.context).isCollageNew()) {
				if(isOtherFeatureEnabled("backgroundEraser")){
					missing+=checkResource("bgd_eraser_btn");
				}
				
				missing+=checkResource("background_slider_btn");
				missing+=checkResource("background_slider_empty");
				missing+=checkResource("background_slider_full");
				missing+=checkResource("choose_bgd_btn");
				missing+=checkResource("color_bgd");
				missing+=checkResource("empty_background");
				missing+=checkResource("icon_background_eraser");
				missing+=checkResource("icon_bg_eraser");
				missing+=checkResource("icon_eraser_back");
				missing+=checkResource("icon_eraser_back_sel");
				missing+=checkResource("icon_eraser_front");
				missing+=checkResource("icon_eraser_front_sel");
				missing+=checkResource("icon_select_area");
				missing+=checkResource("icon_select_color");
				missing+=checkResource("icon_undo_eraser");
				missing+=checkResource("no_bgd");
				missing+=checkResource("offset");
				missing+=checkResource("patterns_bgd");
				missing+=checkResource("threshold");	
				missing+=checkResource("width");	
				
			}
			
		}
		return missing;
	}
	
	/*
	 * true if any feature other than the given one is enabled
	 */
	private boolean isOtherFeatureEnabled(String featureName){
		// Goes through eight AppSettings flags and skips the one whose name is passed in. Once any
		// flag is true, enabled stays true. For example, "collage" with only isCollage set returns
		// false, while a name that matches no check counts all eight flags. Note that "freeEdit"
		// stands for isSinglePhoto and "backgroundEraser" for isCollageNew.
		boolean enabled = false;
		
		if(!featureName.equals("blender")){
			enabled = (AppSettings.getInstance(this.context).isBlender());
		}
		if(!featureName.equals("mirror") && (enabled || AppSettings.getInstance(context).isMirror())){
			enabled = true;
		}
		if(!featureName.equals("collage") && (enabled || AppSettings.getInstance(context).isCollage())){
			enabled = true;
		}
		if(!featureName.equals("pip") && (enabled || AppSettings.getInstance(context).isPip())){
			enabled = true;
		}
		if(!featureName.equals("faceSwap") && (enabled || AppSettings.getInstance(context).isFaceSwap())){
			enabled = true;
		}
		if(!featureName.equals("splash") && (enabled || AppSettings.getInstance(context).isSplash())){
			enabled = true;
		}
		if(!featureName.equals("freeEdit") && (enabled || AppSettings.getInstance(context).isSinglePhoto())){
			enabled = true;
		}
		if(!featureName.equals("backgroundEraser") && (enabled || AppSettings.getInstance(context).isCollageNew())){
			enabled = true;
		}
		
		return enabled;
	}
	
	/**
	 * Counts the same eight feature flags that isOtherFeatureEnabled reads and returns true for
	 * two or more, so a single enabled feature or none gives false.
	 */
	public boolean hasMultipleFeatures(){
		int featureCount = 0;
		
		if(AppSettings.getInstance(context).isBlender()){
			featureCount++;
		}
		if(AppSettings.getInstance(context).isCollageNew()){
			featureCount++;
		}
		if(AppSettings.getInstance(context).isSinglePhoto()){
			featureCount++;
		}
		if(AppSettings.getInstance(context).isSplash()){
			featureCount++;
		}
		if(AppSettings.getInstance(context).isFaceSwap()){
			featureCount++;
		}
		if(AppSettings.getInstance(context).isMirror()){
			featureCount++;
		}
		if(AppSettings.getInstance(context).isCollage()){
			featureCount++;
		}
		if(AppSettings.getInstance(context).isPip()){
			featureCount++;
		}
		
		if(featureCount > 1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * getIdentifier returns 0 for a name with no drawable. The message line for a missing name
	 * ends with " \n", so lines from several checks can be joined by string concatenation.
	 */
	public String checkResource(String resourceName){
		if(context.getResources().getIdentifier((resourceName), "drawable", context.getPackageName())==0){
			return "Nedostaje "+resourceName+" \n";
		}else{
			return "";
		}
	}
	
	
	/**
	 * Builds 222 colors: six grays, then six colors for each of 36 hues, 10 degrees apart, from 0
	 * to 350. Each hue adds four tints at full value with saturation 0.25, 0.5, 0.75 and 1, then
	 * two shades at full saturation with value 0.75 and 0.5. Steps of 0.25 and 10 are exact in
	 * binary, so the loops reach 1.0 and 350 without drift.
	 */
	public ArrayList<Integer> generateColorPalette(){
		colors= new ArrayList<Integer>();
		double nSv = 1.0/4;
		int nHue = 36;
		double nHueStep = 360.0/nHue;
		float[] hsv = new float[3];
		// grayscale shades from white to black
		for (int i = 0; i < 6; i++) {
			
			// Zero hue and saturation with value (5−i)/5 give 1.0, 0.8, 0.6, 0.4, 0.2 and 0, so
			// the grays run from white to black.
			hsv[0] = 0;
			hsv[1] = 0;
			hsv[2] = (float) ((5-i)/5.0);
			colors.add(Color.HSVToColor(hsv));
		}
		
		for (double hue = 0; hue < 360; hue += nHueStep) {
			for (double sv = nSv; sv <= 1; sv += nSv) {
				hsv[0] = (float) hue;
				hsv[1] = (float) sv;
				hsv[2] = (float) 1;
				colors.add(Color.HSVToColor(hsv));
				if(colors.size()==42){
					Log.e("", "");
				}
			}
			// Starts at 0.75 and stops before 0.25, because the condition needs at least 0.5, so
			// only two darker shades are added for each hue.
			for (double value = 1 - nSv; 2 * nSv <= value; value -= nSv) {
				hsv[0] = (float) hue;
				hsv[1] = (float) 1;
				hsv[2] = (float) value;
				colors.add(Color.HSVToColor(hsv));
				if(colors.size()==42){
					Log.e("", "");
				}
			}
		}
		return colors;
		

	}
	
	/**
	 * Same two-pass approach as decodeSampledBitmap, reading a drawable resource instead of a file
	 * path, so the sample size follows the resource's decoded bounds.
	 */
	public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // get size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // calc scale
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // decode Bitmap
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
