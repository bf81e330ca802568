/*
 * Start screen that reads which photo tools are switched on in the shared AppSettings instance,
 * counts them, and either opens the one enabled tool at once or shows a button for each enabled
 * tool. A tap on a button rewrites the shared tool flags, the single-photo and background
 * settings, the aspect list and the static backgroundIcons list, then opens NewMainActivity or
 * ChoseCollageActivity. onCreate must set the layout before setupTools runs, because setupTools
 * looks up views by id. The resumed flag is shared between the listener and setupTools and stops a
 * screen from being opened twice.
 */
package com.telmeLix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.session.AppState;
import com.telmeLix.helpers.session.ToolIconLoader;
import com.telmeLix.settings.AppSettings;

public class OldStartActivity extends StartActivity
{
	/**
	 * One listener serves every tool button; each case clears the flags of the other tools and
	 * leaves the tapped tool's own flag as it was, so later screens see only that tool enabled.
	 */
	View.OnClickListener clickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each path that opens a screen sets resumed to true, so a second tap is ignored while
			// it stays true.
			if (!resumed)
			{
				switch(v.getId())
				{
					// An id equal to the literal 7 clears the collage, blender, pip, mirror,
					// splash, collage-new and face-swap flags and turns single-photo mode on.
					case 7:
					{
						AppSettings.getInstance(getApplicationContext()).setCollage(false);
						AppSettings.getInstance(getApplicationContext()).setBlender(false);
						AppSettings.getInstance(getApplicationContext()).setPip(false);
						AppSettings.getInstance(getApplicationContext()).setSinglePhoto(true);
						AppSettings.getInstance(getApplicationContext()).setMirror(false);
						AppSettings.getInstance(getApplicationContext()).setSplash(false);
						AppSettings.getInstance(getApplicationContext()).setCollageNew(false);
						AppSettings.getInstance(getApplicationContext()).setFaceSwap(false);
						break;
					}
					// Free edit reads the collage flag in setupTools, so that flag is left
					// untouched here while the other tool flags are cleared.
					case R.id.freeEdit:
					{
						AppSettings.getInstance(getApplicationContext()).setBlender(false);
						AppSettings.getInstance(getApplicationContext()).setMirror(false);
						AppSettings.getInstance(getApplicationContext()).setPip(false);
						AppSettings.getInstance(getApplicationContext()).setFaceSwap(false);
						AppSettings.getInstance(getApplicationContext()).setSplash(false);
						AppSettings.getInstance(getApplicationContext()).setCollageNew(false);

						break;
					}
					case R.id.blender:
					{
						AppSettings.getInstance(getApplicationContext()).setCollage(false);
						AppSettings.getInstance(getApplicationContext()).setMirror(false);
						AppSettings.getInstance(getApplicationContext()).setPip(false);
						AppSettings.getInstance(getApplicationContext()).setFaceSwap(false);
						AppSettings.getInstance(getApplicationContext()).setSplash(false);
						AppSettings.getInstance(getApplicationContext()).setCollageNew(false);

						break;
					}
					// Mirror forces single-photo mode and turns background off, then drops one
					// background icon, like pip and splash.
					case R.id.mirror:
					{
						AppSettings.getInstance(getApplicationContext()).setCollage(false);
						AppSettings.getInstance(getApplicationContext()).setBlender(false);
						AppSettings.getInstance(getApplicationContext()).setPip(false);
						AppSettings.getInstance(getApplicationContext()).setSinglePhoto(true);
						AppSettings.getInstance(getApplicationContext()).setBackground(false);
						AppSettings.getInstance(getApplicationContext()).setFaceSwap(false);
						AppSettings.getInstance(getApplicationContext()).setSplash(false);
						AppSettings.getInstance(getApplicationContext()).setCollageNew(false);

						// drop the background entry of the current item
						for (int i=0; i < AppSettings.backgroundIcons.size(); i++)
						{
							// Only the first matching entry is removed, and backgroundCount is
							// lowered by one with it; the break ends the loop right after
							// remove(i), so the index shift it causes never skips an entry.
							if (AppSettings.backgroundIcons.get(i).second == AppState.MODE_BACKGROUND)
							{
								AppSettings.backgroundIcons.remove(i);
								AppSettings.getInstance(getApplicationContext()).backgroundCount--;
								break;
							}
						}

						break;
					}
					// Pip keeps single-photo unchanged but trims the aspect list and drops one
					// background icon.
					case R.id.pip:
					{
						AppSettings.getInstance(getApplicationContext()).setCollage(false);
						AppSettings.getInstance(getApplicationContext()).setBlender(false);
						AppSettings.getInstance(getApplicationContext()).setMirror(false);
						AppSettings.getInstance(getApplicationContext()).setFaceSwap(false);
						AppSettings.getInstance(getApplicationContext()).setSplash(false);
						AppSettings.getInstance(getApplicationContext()).setCollageNew(false);

						// keep only the 1:1 aspect ratio
						for (int i= AppSettings.getInstance(getApplicationContext()).getAspects().size()-1; i>=0;i--)
						{
							// The loop runs from the end so remove(i) only shifts entries already
							// visited; for example ["4:3","1:1","16:9"] loses 16:9 at i=2, keeps
							// 1:1 at i=1, loses 4:3 at i=0 and ends as ["1:1"]. A list without
							// "1:1" ends empty.
							if (!AppSettings.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1"))
								AppSettings.getInstance(getApplicationContext()).getAspects().remove(i);
						}

						for (int i=0; i < AppSettings.backgroundIcons.size(); i++)
						{
							if (AppSettings.backgroundIcons.get(i).second == AppState.MODE_BACKGROUND)
							{
								AppSettings.backgroundIcons.remove(i);
								AppSettings.getInstance(getApplicationContext()).backgroundCount--;
								break;
							}
						}

						break;
					}
					// Face swap only forces single-photo mode; aspects and background icons stay
					// as they are.
					case R.id.faceSwap:
					{
						AppSettings.getInstance(getApplicationContext()).setCollage(false);
						AppSettings.getInstance(getApplicationContext()).setBlender(false);
						AppSettings.getInstance(getApplicationContext()).setPip(false);
						AppSettings.getInstance(getApplicationContext()).setSinglePhoto(true);
						AppSettings.getInstance(getApplicationContext()).setMirror(false);
						AppSettings.getInstance(getApplicationContext()).setSplash(false);
						AppSettings.getInstance(getApplicationContext()).setCollageNew(false);
						break;
					}
					// Splash is handled like mirror: single-photo on, background off and one
					// background icon removed.
					case R.id.splash:
					{
						AppSettings.getInstance(getApplicationContext()).setCollage(false);
						AppSettings.getInstance(getApplicationContext()).setBlender(false);
						AppSettings.getInstance(getApplicationContext()).setPip(false);
						AppSettings.getInstance(getApplicationContext()).setSinglePhoto(true);
						AppSettings.getInstance(getApplicationContext()).setMirror(false);
						AppSettings.getInstance(getApplicationContext()).setFaceSwap(false);
						AppSettings.getInstance(getApplicationContext()).setBackground(false);
						AppSettings.getInstance(getApplicationContext()).setCollageNew(false);

						for (int i=0; i < AppSettings.backgroundIcons.size(); i++)
						{
							if (AppSettings.backgroundIcons.get(i).second == AppState.MODE_BACKGROUND)
							{
								AppSettings.backgroundIcons.remove(i);
								AppSettings.getInstance(getApplicationContext()).backgroundCount--;
								break;
							}
						}
						break;
					}
					// The collage button clears the collage flag, which drives free edit, keeps
					// the collage-new flag, and turns single-photo mode off.
					case R.id.collage:
					{
						AppSettings.getInstance(getApplicationContext()).setCollage(false);
						AppSettings.getInstance(getApplicationContext()).setBlender(false);
						AppSettings.getInstance(getApplicationContext()).setPip(false);
						AppSettings.getInstance(getApplicationContext()).setSinglePhoto(false);
						AppSettings.getInstance(getApplicationContext()).setMirror(false);
						AppSettings.getInstance(getApplicationContext()).setSplash(false);
						AppSettings.getInstance(getApplicationContext()).setFaceSwap(false);

						for (int i= AppSettings.getInstance(getApplicationContext()).getAspects().size()-1; i>=0;i--)
						{
							if (!AppSettings.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1"))
								AppSettings.getInstance(getApplicationContext()).getAspects().remove(i);
						}

						// Collage opens its own chooser screen and returns early, so the shared
						// launchTarget call below is skipped.
						Intent intent=new Intent(OldStartActivity.this, ChoseCollageActivity.class);
						startActivity(intent);
						resumed=true;
						return;
					}
				}

				// Every other id reaches here, including the background eraser button, which has
				// no case and so changes no flag before the launch.
				launchTarget(NewMainActivity.class, false);
				resumed=true;
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before setupTools, which looks up every view by id.
		setContentView(R.layout.activity_start);
		// setupTools reads the enabled flags and may open a tool right away, so that can happen
		// while this activity is still being created.
		setupTools();
	}


	/**
	 * Runs the parent setup first, then binds views and counts the enabled tools; the count
	 * decides between launching one tool directly and showing a button row.
	 */
	@Override
	public void setupTools()
	{
		super.setupTools();

		// Drawables are looked up by name at run time; getIdentifier returns 0 when no drawable of
		// that name exists.
		findViewById(R.id.root).setBackgroundResource(getResources().getIdentifier("bg_home", "drawable", getPackageName()));
		((ImageView)findViewById(R.id.logo)).setImageResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
		adContainer=(RelativeLayout)findViewById(R.id.adView);
		optionHolder=(LinearLayout)findViewById(R.id.optionHolder);

		// Every button gets the same clickListener, which tells them apart by view id.
		freeEditButton=(ImageView)findViewById(R.id.freeEdit);
		freeEditButton.setOnClickListener(clickListener);

		blenderButton=(ImageView)findViewById(R.id.blender);
		blenderButton.setOnClickListener(clickListener);

		mirrorButton=(ImageView)findViewById(R.id.mirror);
		mirrorButton.setOnClickListener(clickListener);

		pipButton=(ImageView)findViewById(R.id.pip);
		pipButton.setOnClickListener(clickListener);

		faceSwapButton=(ImageView)findViewById(R.id.faceSwap);
		faceSwapButton.setOnClickListener(clickListener);

		splashButton=(ImageView)findViewById(R.id.splash);
		splashButton.setOnClickListener(clickListener);

		collageButton=(ImageView)findViewById(R.id.collage);
		collageButton.setOnClickListener(clickListener);

		bgdEraserButton=(ImageView)findViewById(R.id.backgroundEraser);
		bgdEraserButton.setOnClickListener(clickListener);

		// The free-edit button is driven by the collage flag, while the collage button below is
		// driven by the collage-new flag.
		freeEditEnabled=AppSettings.getInstance(getApplicationContext()).isCollage();
		// counter grows by one for each enabled tool, so with mirror and pip on it grows by 2.
		if (freeEditEnabled) counter++;

		blendersEnabled=AppSettings.getInstance(getApplicationContext()).isBlender();
		if (blendersEnabled) counter++;

		mirrorsEnabled=AppSettings.getInstance(getApplicationContext()).isMirror();
		if (mirrorsEnabled) counter++;

		pipEnabled=AppSettings.getInstance(getApplicationContext()).isPip();
		if (pipEnabled) counter++;

		faceSwapEnabled=AppSettings.getInstance(getApplicationContext()).isFaceSwap();
		if (faceSwapEnabled) counter++;

		colorSplashEnabled=AppSettings.getInstance(getApplicationContext()).isSplash();
		if (colorSplashEnabled) counter++;

		collageEnabled=AppSettings.getInstance(getApplicationContext()).isCollageNew();
		if (collageEnabled) counter++;

		bgdEraserEnabled=AppSettings.getInstance(getApplicationContext()).isBackgroundEraser();
		if (bgdEraserEnabled) counter++;


		// a single enabled tool is opened directly, several are shown as buttons
		switch (counter)
		{
			// With no tool enabled no button is made visible and nothing is launched.
			case 0:
				break;

			// Exactly one flag is set here, so the settings are adjusted for that tool and it is
			// opened without showing a button.
			case 1:
			{
				ToolIconLoader.isReady=false;

				// This re-reads the mirror flag from the settings instead of using mirrorsEnabled;
				// since mirror and pip cannot both be on when counter is 1, at most one of these
				// two branches runs.
				if (AppSettings.getInstance(getBaseContext()).isMirror())
				{
					AppSettings.getInstance(getApplicationContext()).setSinglePhoto(true);
					AppSettings.getInstance(getApplicationContext()).setBackground(false);

					for (int i=0; i < AppSettings.backgroundIcons.size(); i++)
					{
						if (AppSettings.backgroundIcons.get(i).second == AppState.MODE_BACKGROUND)
						{
							AppSettings.backgroundIcons.remove(i);
							AppSettings.getInstance(getApplicationContext()).backgroundCount--;
							break;
						}
					}
				}
				else if (pipEnabled)
				{
					AppSettings.getInstance(getApplicationContext()).setSinglePhoto(true);
					for (int i=AppSettings.getInstance(getApplicationContext()).getAspects().size()-1; i>=0; i--)
					{
						if (!AppSettings.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1"))
							AppSettings.getInstance(getApplicationContext()).getAspects().remove(i);
					}

					for (int i=0; i < AppSettings.backgroundIcons.size(); i++)
					{
						if (AppSettings.backgroundIcons.get(i).second == AppState.MODE_BACKGROUND)
						{
							AppSettings.backgroundIcons.remove(i);
							AppSettings.getInstance(getApplicationContext()).backgroundCount--;
							break;
						}
					}
				}

				// Face swap only needs single-photo mode, after which it falls through to the
				// shared launch below.
				if (faceSwapEnabled) AppSettings.getInstance(getApplicationContext()).setSinglePhoto(true);
				// Returning here also skips launchTarget and the weight-sum line at the end of
				// setupTools.
				if (collageEnabled)
				{
					for (int i=AppSettings.getInstance(getApplicationContext()).getAspects().size()-1; i>=0; i--)
					{
						if (!AppSettings.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1"))
							AppSettings.getInstance(getApplicationContext()).getAspects().remove(i);
					}

					startActivity(new Intent(this, ChoseCollageActivity.class));
					resumed=true;
					return;
				}
				else if(colorSplashEnabled)
				{
					// Color splash repeats the mirror adjustments: single photo, no background,
					// one background icon removed.
					AppSettings.getInstance(getApplicationContext()).setSinglePhoto(true);
					AppSettings.getInstance(getApplicationContext()).setBackground(false);

					for (int i=0; i < AppSettings.backgroundIcons.size(); i++)
					{
						if (AppSettings.backgroundIcons.get(i).second == AppState.MODE_BACKGROUND)
						{
							AppSettings.backgroundIcons.remove(i);
							AppSettings.getInstance(getApplicationContext()).backgroundCount--;
							break;
						}
					}
				}

				// Unlike the click path, this launch passes true and also clears firstLaunch.
				launchTarget(NewMainActivity.class, true);
				firstLaunch=false;
				break;
			}
			default:
			{
				// Two or more tools: each enabled button is made visible with its drawable, and
				// missing icons are reported.
				ToolIconLoader.isReady=true;

				if (freeEditEnabled)
				{
					freeEditButton.setVisibility(ImageView.VISIBLE);
					freeEditButton.setImageResource(getResources().getIdentifier("free_edit_btn", "drawable", getPackageName()));
				}

				if (blendersEnabled)
				{
					blenderButton.setVisibility(ImageView.VISIBLE);
					blenderButton.setImageResource(getResources().getIdentifier("blenders_btn", "drawable", getPackageName()));
				}

				if (mirrorsEnabled)
				{
					mirrorButton.setVisibility(ImageView.VISIBLE);
					mirrorButton.setImageResource(getResources().getIdentifier("mirrors_btn", "drawable", getPackageName()));
				}

				if (pipEnabled)
				{
					pipButton.setVisibility(ImageView.VISIBLE);
					pipButton.setImageResource(getResources().getIdentifier("picture_in_picture_btn", "drawable", getPackageName()));
				}

				if (faceSwapEnabled)
				{
					faceSwapButton.setVisibility(ImageView.VISIBLE);
					faceSwapButton.setImageResource(getResources().getIdentifier("face_swap_btn", "drawable", getPackageName()));
				}

				if (colorSplashEnabled)
				{
					splashButton.setVisibility(ImageView.VISIBLE);
					splashButton.setImageResource(getResources().getIdentifier("color_splash_btn", "drawable", getPackageName()));
				}

				if (collageEnabled)
				{
					collageButton.setVisibility(ImageView.VISIBLE);
					collageButton.setImageResource(getResources().getIdentifier("collage_btn", "drawable", getPackageName()));
				}

				if (bgdEraserEnabled)
				{
					bgdEraserButton.setVisibility(ImageView.VISIBLE);
					bgdEraserButton.setImageResource(getResources().getIdentifier("bgd_eraser_btn", "drawable", getPackageName()));
				}

				// Any text returned by the loader is collected together with the per-tool checks
				// below.
				ToolIconLoader iconLoader=new ToolIconLoader();
				String resultText = iconLoader.findMissingResources(getApplicationContext());

				// Only the collage, mirror, blender, collage-new and background-eraser flags get a
				// per-icon check; pip, face swap and splash rely on findMissingResources alone.
				if (AppSettings.getInstance(getApplicationContext()).isCollage()) resultText += iconLoader.checkResource("free_edit_btn");
				if (AppSettings.getInstance(getApplicationContext()).isMirror()) resultText += iconLoader.checkResource("mirrors_btn");
				if (AppSettings.getInstance(getApplicationContext()).isBlender()) resultText += iconLoader.checkResource("blenders_btn");
				if (AppSettings.getInstance(getApplicationContext()).isCollageNew()) resultText += iconLoader.checkResource("collage_btn");
				if (AppSettings.getInstance(getApplicationContext()).isBackgroundEraser()) resultText += iconLoader.checkResource("bgd_eraser_btn");
				// The dialog appears only when some text was collected, and its single button uses
				// emptyClickListener.
				if (!resultText.equals("")) new AlertDialog.Builder(this).setMessage(resultText).setNeutralButton("OK", emptyClickListener).show();

				break;
			}
		}
		// Sets the holder's total weight to the tool count; with counter 3, a child of weight 1
		// gets a third of the space.
		optionHolder.setWeightSum(counter);
	}
}
