/*
 * Shows a problem report read from the shared "applause" preferences, with its description and
 * screenshot thumbnails, and writes the report back when the user leaves. onCreate fills one
 * thumbnail slot per screenshot in a horizontal row and keeps four parallel lists (image views,
 * overlay views, thumbnail bitmaps, overlay bitmaps) in step with report.screenshots and
 * report.overlays. Tapping a thumbnail animates an OverlayLayout editor out of it, and the
 * go-report button animates it back, saving the drawn overlay as a PNG. The next button marks the
 * report ready, the add button saves it so another screenshot can be taken, and back empties it;
 * finish re-enables shake detection.
 */
package com.norvavo.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.messages.Report;
import com.norvavo.android.ui.overlay.OverlayLayout;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.InterprocessPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProblemActivity extends LockedActivity {
    public static final String TAG = ProblemActivity.class.getSimpleName();

    public static final String EXTRA_SCREENSHOT_PATH = "screenShotPath";
    public static final String EXTRA_OVERLAY_PATH = "overlayPath";
    public static final String EXTRA_CANCELED = "canceled";
    public static final String EXTRA_ANONYMOUS = "anonymous";
    public static final String EXTRA_MESSAGE = "message";

    public static final String STATE_MESSAGE = "message";

    /**
     * Thumbnail image views, one per screenshot, in the order of report.screenshots.
     */
    private List<ImageView> imgScreenshots = new ArrayList<ImageView>();
    private DisplayMetrics displayMetrics;
    private EditText messageEdit;
    /**
     * Overlay image views drawn over the thumbnails; same indexing as imgScreenshots.
     */
    private List<ImageView> imgOverlays = new ArrayList<ImageView>(); 
    /**
     * Thumbnail-sized overlay bitmaps, or null where a screenshot has no overlay yet.
     */
    private List<Bitmap> overlayBitmaps = new ArrayList<Bitmap>();
    /**
     * Thumbnail-sized screenshot bitmaps; deleteScreenshot reads their sizes to resize the slots
     * that move left.
     */
    private List<Bitmap> imageBitmaps = new ArrayList<Bitmap>();
    private OverlayLayout overlayLayout;
    private ImageButton goReport;
    /**
     * Index of the screenshot open in the editor; hideScreenshotEditor writes the overlay back to
     * this index.
     */
    private int editorShown = 0;
    private EditText etxMessage;
    private ImageButton btnNext;
    List<Bitmap> bigBitmap = new ArrayList<Bitmap>();
    /**
     * Report loaded from the shared preferences in onCreate; the listeners and onKeyDown change it
     * and write it back.
     */
    Report report;
    /**
     * Handles the next button, the editor's go-report button and the add-screenshot button.
     */
    private final OnClickListener buttonsListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // sendReport sets report.ready and calls finish(), which only schedules the close, so
            // the write below still runs and stores the ready flag. If the message is too short,
            // the report is still written, but not as ready.
            if (v.getId() == R.id.applause_problem_btn_next) {
                sendReport();
                writeReportToSharedPreferences();
                nextScreenShot = false;
            } else if ((v.getId() == R.id.applause_overlay_go_report)) {
                hideScreenshotEditor();
            } else if (v.getId() == R.id.applause_problem_next) {
                // Saves the report without marking it ready and closes, so the user can capture
                // another screenshot and come back to it.
                nextScreenShot = true;
                Toast.makeText(getApplicationContext(), "Shake the device to add another screenshot", Toast.LENGTH_LONG).show();
                writeReportToSharedPreferences();
                finish();
            }
        }

        // Copies the message field into the report before writing the whole report to the shared
        // "applause" preferences.
        private void writeReportToSharedPreferences() {
            InterprocessPreferences sharedPreferences = new InterprocessPreferences(ProblemActivity.this, "applause");
            report.description = messageEdit.getText().toString();
            sharedPreferences.write(report);
        }
    };

    /**
     * Set by the buttons and the back key to say whether the user means to add another screenshot.
     */
    private boolean nextScreenShot = true;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void start(QaClient client, boolean anonymous) {
        startActivity(client, anonymous, ProblemActivity.class);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Must run before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		InterprocessPreferences preferences = new InterprocessPreferences(this, "applause");
		try {
			// If the stored class cannot be found, the exception is only printed and report stays
			// null.
			report = (Report) preferences.read();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}		

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		displayMetrics = getResources().getDisplayMetrics();

		final View problem = getLayoutInflater().inflate(R.layout.applause_problem, null);
		setContentView(problem);
		messageEdit = (EditText) problem.findViewById(R.id.applause_problem_message_edit);
		messageEdit.setText(report.description);

		messageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Runs when focus leaves the message field, for example when
					// dispatchTouchEvent clears it, so the keyboard closes.
					final InputMethodManager imm = (InputMethodManager) (messageEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		// Keeps the keyboard closed when the screen opens, even though the message field has text.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		btnNext = (ImageButton)findViewById(R.id.applause_problem_btn_next);
				
		// Same view as messageEdit; sendReport and the saved state use this reference.
		etxMessage = ((EditText)findViewById(R.id.applause_problem_message_edit));
		((EditText)findViewById(R.id.applause_problem_message_edit)).setText(report.description);
		
		ViewGroup hsvContent = (ViewGroup) findViewById(R.id.applause_problem_hsv_content);
		findViewById(R.id.applause_problem_screenshots_layout).setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams thumbnailParams;

		// Thumbnails occupy every second child of the content row
		for (int i = 0; i < report.screenshots.size(); ++i) {
			ViewGroup screenshot = (ViewGroup) hsvContent.getChildAt(i * 2);
			screenshot.setClickable(true);
			// Each slot holds the screenshot at child 0 and its overlay at child 1.
			final ImageView imgScreenshot = (ImageView) screenshot.getChildAt(0);
			imgScreenshots.add(imgScreenshot);			
			final ImageView imgOverlay = (ImageView) screenshot.getChildAt(1);
			imgOverlays.add(imgOverlay);			
			screenshot.setOnClickListener(buttonsListener);
			
			final int screenshotIndex = i;
			// This click listener replaces the one set just above, so a tap on a thumbnail opens
			// the editor.
			screenshot.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					showScreenshotEditor(screenshotIndex, false);
				}
			});
			screenshot.setOnLongClickListener(new OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					    // Long press asks for confirmation before deleteScreenshot removes this
					    // slot.
					    AlertDialog alertDialog = new AlertDialog.Builder(ProblemActivity.this).create();
					    alertDialog.setCancelable(false);
					    alertDialog.setMessage("Delete this screenshot?");
					    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	deleteScreenshot(screenshotIndex);
						        	dialog.dismiss();                      
						        }
					    });
					    alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	dialog.dismiss();
						        	return;
						        }
					    }); 
					    alertDialog.show();
					return false;
				}
			});

			// A null path leaves the slot's image views hidden; see the else branch below.
			if (report.screenshots.get(i) != null){
				try {
					// Running out of memory while decoding shows the warning icon instead of the
					// screenshot.
					imageBitmaps.add(BitmapFactory.decodeFile(report.screenshots.get(i)));
				} catch (OutOfMemoryError e) {
					imageBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn));
				}
				// A file that is gone or cannot be decoded gives null, without an error.
				if (imageBitmaps.get(i) == null) {
					imageBitmaps.set(i, BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn));
				}
				// A null overlay path adds a null entry, so overlayBitmaps keeps the same indexes
				// as the screenshots.
				if (report.overlays.get(i) != null) {
					try {
						overlayBitmaps.add(BitmapFactory.decodeFile(report.overlays.get(i)));
					} catch (OutOfMemoryError e) {
						overlayBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn));
					}
				} else {
					overlayBitmaps.add(null);
				}
				LinearLayout.LayoutParams currentParams;
				
				// The thumbnail's long side is 118 dip when the window is wider than tall,
				// otherwise 140 dip.
				float size;
				if (getWindow().getWindowManager().getDefaultDisplay().getWidth()
						> getWindow().getWindowManager().getDefaultDisplay().getHeight()) {
					size = 118F;
				} else {
					size = 140F;
				}
				
				// The long side gets the fixed size and the short side keeps the aspect ratio.
				// Example: in a portrait window, a 1920x1080 bitmap gives width dip(140) and
				// height dip(140*1080/1920) = dip(78.75), which is 158 pixels at density 2.
				if (imageBitmaps.get(i).getWidth() > imageBitmaps.get(i).getHeight()) {
					currentParams = (LinearLayout.LayoutParams) screenshot.getLayoutParams();
					thumbnailParams = new LinearLayout.LayoutParams(
							(ViewGroup.MarginLayoutParams) currentParams);
					thumbnailParams.width = dip(size);
					thumbnailParams.height = dip(size * imageBitmaps.get(i).getHeight() / imageBitmaps.get(i).getWidth());
					thumbnailParams.gravity = Gravity.CENTER_VERTICAL;
					screenshot.setLayoutParams(thumbnailParams);
					
				} else {
					currentParams = (LinearLayout.LayoutParams) screenshot.getLayoutParams();
					thumbnailParams = new LinearLayout.LayoutParams(
							(ViewGroup.MarginLayoutParams) currentParams);
					thumbnailParams.width = dip(size * imageBitmaps.get(i).getWidth() / imageBitmaps.get(i).getHeight());
					thumbnailParams.height = dip(size);
					thumbnailParams.gravity = Gravity.CENTER_VERTICAL;
					screenshot.setLayoutParams(thumbnailParams);
				}
				
				// Replaces the full-size decode with a copy scaled to the slot size and recycles
				// the original to free memory. If scaling runs out of memory, the full-size bitmap
				// is kept.
				try {
					Bitmap imageBitmap = imageBitmaps.get(i);
					imageBitmaps.set(i, Bitmap.createScaledBitmap(imageBitmap, thumbnailParams.width, thumbnailParams.height, true));
					imageBitmap.recycle();
				} catch (OutOfMemoryError e) {
				}

				imgScreenshot.setImageBitmap(imageBitmaps.get(i));
				
				// The overlay is scaled to the same size as the thumbnail so the two line up.
				if (overlayBitmaps.get(i) != null) {
					try {
						Bitmap overlayBitmap = overlayBitmaps.get(i);
						overlayBitmaps.set(i, Bitmap.createScaledBitmap(overlayBitmap, thumbnailParams.width, thumbnailParams.height, true));
						overlayBitmap.recycle();
					} catch (OutOfMemoryError e) {
					}
				}
				
				imgOverlay.setImageBitmap(overlayBitmaps.get(i));
				
			}
			else {
				imgScreenshot.setVisibility(View.GONE);
				imgOverlay.setVisibility(View.GONE);
			}
		}
		// Hides every slot and separator after the used thumbnails except the last child, the
		// add-screenshot slot. With 2 screenshots, children from index 4 up to but not including
		// the last one are hidden.
		for (int i = report.screenshots.size() * 2 ; i < hsvContent.getChildCount() - 1 ; ++ i) {
			final View screenshot = hsvContent.getChildAt(i);
			screenshot.setVisibility(View.GONE);
		}
		
		final View addScreenshot = findViewById(R.id.applause_problem_next);
		addScreenshot.setOnClickListener(buttonsListener);
		// Five screenshots is the limit: the add slot, the last child of the row, is hidden then.
		if (report.screenshots.size() == 5) {
			final View screenshot = hsvContent.getChildAt(hsvContent.getChildCount()-1);
			screenshot.setVisibility(View.GONE);
		}
		
		btnNext.setOnClickListener(buttonsListener);
        // The message saved in onSaveInstanceState takes precedence over report.description set
        // above.
        if (savedInstanceState != null) {
            etxMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
        }

		// OverlayLayout can run out of memory while being built; the activity then shows a toast
		// and closes instead of going on without an editor.
		try {
			overlayLayout = new OverlayLayout(this);
		} catch (OutOfMemoryError e) {
			Toast.makeText(this,
					"There was not enough memory to start problem reporting tool",
					Toast.LENGTH_SHORT
			).show();
			finish();
			return;
		}
		// The editor view is added to the decor root, so it is laid over the whole window above
		// the problem layout.
		final FrameLayout root = (FrameLayout) getWindow().getDecorView().getRootView();
		root.addView(overlayLayout.getContentView());
		
		goReport = (ImageButton)findViewById(R.id.applause_overlay_go_report);
		goReport.setOnClickListener(buttonsListener);
		
		getWindow().getDecorView().getRootView();
	}

	/**
	 * Converts dip to pixels, rounding to the nearest whole pixel: at density 1.5, dip(10) =
	 * (int)(15 + 0.5) = 15.
	 */
	protected int dip(float dips) {
		return (int) (displayMetrics.density * dips + 0.5f);
	}
	
	/**
	 * Removes one screenshot by shifting every later thumbnail one slot left, then dropping the
	 * entry at screenshotIndex from the report and bitmap lists. The views keep their indexes, so
	 * only their bitmaps and sizes move.
	 */
	private void deleteScreenshot(int screenshotIndex) {
		ViewGroup hsvContent = (ViewGroup) findViewById(R.id.applause_problem_hsv_content);
		// Slot j takes the bitmaps of slot j+1 and is resized to their aspect ratio. The last used
		// slot is not refilled; the hiding loop below handles it.
		for (int j = screenshotIndex; j < report.screenshots.size() - 1; ++j) {
			final View screenshot = hsvContent.getChildAt(j * 2);
			LinearLayout.LayoutParams currentParams;
			if (imageBitmaps.get(j + 1).getWidth() > imageBitmaps.get(j + 1).getHeight()) {
				currentParams = (LinearLayout.LayoutParams) screenshot.getLayoutParams();
				LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) currentParams);
				thumbnailParams.width = dip(140F);
				// Here the long side is dip(140) and the short side is 130 times the ratio plus 10
				// dip. Example: a 1920x1080 bitmap gives height dip(130*1080/1920 + 10) =
				// dip(83.125).
				thumbnailParams.height = dip(130F * imageBitmaps.get(j + 1).getHeight() / imageBitmaps.get(j + 1).getWidth() + 10);
				thumbnailParams.gravity = Gravity.CENTER_VERTICAL;
				screenshot.setLayoutParams(thumbnailParams);
			} else {
				currentParams = (LinearLayout.LayoutParams) screenshot.getLayoutParams();
				LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) currentParams);
				thumbnailParams.width = dip(130F * imageBitmaps.get(j + 1).getWidth() / imageBitmaps.get(j + 1).getHeight() + 10);
				thumbnailParams.height = dip(140F);
				thumbnailParams.gravity = Gravity.CENTER_VERTICAL;
				screenshot.setLayoutParams(thumbnailParams);
			}
			
			imgScreenshots.get(j).setImageBitmap(imageBitmaps.get(j + 1));
			imgOverlays.get(j).setImageBitmap(overlayBitmaps.get(j + 1));
		}
		// The removals come after the shift, which still needs the old j+1 entries. The bitmaps
		// still shown stay in the lists at their new indexes.
		report.screenshots.remove(screenshotIndex);
		report.overlays.remove(screenshotIndex);
		// Only the deleted screenshot's bitmaps are recycled; the moved ones are still shown by
		// the views.
		imageBitmaps.get(screenshotIndex).recycle();
		imageBitmaps.remove(screenshotIndex);
		if (overlayBitmaps.get(screenshotIndex) != null) {
			overlayBitmaps.get(screenshotIndex).recycle();
		}
		overlayBitmaps.remove(screenshotIndex);
		// With the count now one lower, the slot that was last in use is hidden along with any
		// later ones.
		for (int j = report.screenshots.size() * 2 ; j < hsvContent.getChildCount() - 1 ; ++ j) {
			final View screenshot = hsvContent.getChildAt(j);
			screenshot.setVisibility(View.GONE);
		}
		// After a delete there are fewer than five screenshots, so the add slot is shown again.
		View addScreenshot = hsvContent.getChildAt(hsvContent.getChildCount()-1);
		addScreenshot.setVisibility(View.VISIBLE);
		hsvContent.invalidate();
	}
	
    @Override
    public void onSaveInstanceState(Bundle out) {
        // Keeps the typed message across recreation; onCreate puts it back into the field.
        if (etxMessage != null) {
            out.putString(STATE_MESSAGE, etxMessage.getText().toString());
        }
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returns true so the menu can be shown; onPrepareOptionsMenu decides whether it actually
		// is.
		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		boolean result = true;
		// The Menu.FIRST item clears the drawing, but only while the editor is visible; anything
		// else goes to the default handling.
		if (item.getItemId() == Menu.FIRST && overlayLayout.getContentView().getVisibility() == View.VISIBLE) {
			overlayLayout.clear();
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        // The options menu opens only while the editor view is visible.
        return overlayLayout.getContentView().getVisibility() == View.VISIBLE;
    }

    /**
     * Marks the report ready and closes the screen if the message is long enough.
     */
    private void sendReport() {
        String message = etxMessage.getText().toString();
        // Requires at least 10 characters: a 9-character message only shows a toast, and the
        // report stays open and not ready.
        if (message != null && message.length() >= 10) {
        	report.description = message;
            report.ready = true;
			finish();
        } else {
            Toast.makeText(ProblemActivity.this, R.string.applause_problem_toast_no_message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Opens the editor for screenshot i and records i in editorShown. hideScreenshotEditor later
     * writes the edited overlay back to that index. The old editor bitmaps are recycled before the
     * new ones are decoded. A low-memory failure on the overlay sets the warning image as the
     * screenshot instead, with a blank drawing layer in place of the recycled one.
     */
    private void showScreenshotEditor(int i, boolean fast) {
    	
    	editorShown = i;
    	final View big = overlayLayout.getContentView();
    	final View small = imgOverlays.get(editorShown);
    	
    	// The fast path shows the editor at once, with no animation from the thumbnail.
    	if (fast) {
    		big.setVisibility(View.VISIBLE);
    		if (overlayLayout.getScreenshotBitmap() != null) {
				overlayLayout.getScreenshotBitmap().recycle();
			}
			try {
				overlayLayout.setScreenshotBitmap(BitmapFactory.decodeFile(report.screenshots.get(editorShown)));
			} catch (OutOfMemoryError e) {
				overlayLayout.setScreenshotBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn));
			}
			// A file that is gone or cannot be decoded gives null, without an error.
			if (overlayLayout.getScreenshotBitmap() == null) {
				overlayLayout.setScreenshotBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn));
			}
			if (overlayLayout.getOverlayBitmap() != null) {
				overlayLayout.getOverlayBitmap().recycle();
			}
			try {
				overlayLayout.setOverlayBitmap(BitmapFactory.decodeFile(report.overlays.get(editorShown)));
			} catch (OutOfMemoryError e) {
				overlayLayout.setScreenshotBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn));
				overlayLayout.setOverlayBitmap(null);
			}
    		big.invalidate();
    	}
    	else {
    		if (overlayLayout.getScreenshotBitmap() != null) {
				overlayLayout.getScreenshotBitmap().recycle();
			}
			try {
				overlayLayout.setScreenshotBitmap(BitmapFactory.decodeFile(report.screenshots.get(editorShown)));
			} catch (OutOfMemoryError e) {
				overlayLayout.setScreenshotBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn));
			}
			// A file that is gone or cannot be decoded gives null, without an error.
			if (overlayLayout.getScreenshotBitmap() == null) {
				overlayLayout.setScreenshotBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn));
			}
			if (overlayLayout.getOverlayBitmap() != null) {
				overlayLayout.getOverlayBitmap().recycle();
			}
			try {
				overlayLayout.setOverlayBitmap(BitmapFactory.decodeFile(report.overlays.get(editorShown)));
			} catch (OutOfMemoryError e) {
				overlayLayout.setScreenshotBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn));
				overlayLayout.setOverlayBitmap(null);
			}
	    	
		    // Grows the editor from the thumbnail's size minus dip(10) up to full size. Example: a
		    // 200-pixel-wide thumbnail at density 2 and a 1080-pixel editor start at 180/1080,
		    // about 0.17.
		    ScaleAnimation scaleAnimation = new ScaleAnimation(
	                (float) (small.getWidth() - dip(10))/big.getWidth(), 1f,
	                (float) (small.getHeight() - dip(10))/big.getHeight(), 1.0f
	         );
		    scaleAnimation.setDuration(500);
		    scaleAnimation.setFillEnabled(true);
		    scaleAnimation.setFillAfter(true);
		    // fillBefore and fillAfter hold the start transform before the run and the full-size
		    // one after it, so the editor does not flash at full size.
		    scaleAnimation.setFillBefore(true);
		    
		    int[] loc = new int[2];
		    // The thumbnail's position in the window is where the editor starts its move toward
		    // 0,0.
		    small.getLocationInWindow(loc);
	
		    TranslateAnimation translateAnimation = new TranslateAnimation(
		    	loc[0] + small.getPaddingLeft(), 0, loc[1] + small.getPaddingTop(), 0
		    );
		    translateAnimation.setDuration(500);
		    translateAnimation.setFillEnabled(true);
		    translateAnimation.setFillAfter(true);
		    translateAnimation.setFillBefore(true);
	
		    AnimationSet animationSet = new AnimationSet(true);
		    animationSet.addAnimation(scaleAnimation);
		    animationSet.addAnimation(translateAnimation);
		    animationSet.setFillEnabled(true);
		    animationSet.setFillAfter(true);
		    animationSet.setFillBefore(true);
	
		    animationSet.setAnimationListener(new AnimationListener() {
		         @Override
		         public void onAnimationStart(Animation animation) {
		        	 // The editor becomes visible only once the animation has started, so its
		        	 // first frame is already at thumbnail size.
		        	 big.setVisibility(View.VISIBLE);
		        	 big.invalidate();
		        	 big.setPadding(1, 1, 1, 1);
		         }
		         @Override
		         public void onAnimationRepeat(Animation animation) {}
		
		         @Override
		         public void onAnimationEnd(Animation animation) {
		        	 // The editor takes clicks only after it has reached full size.
		        	 big.setClickable(true);
		             big.setAnimation(null);
		             big.setPadding(0, 0, 0, 0);
		         }
		    });
	    big.startAnimation(animationSet);
    	}
    }
    /**
     * Runs the opening animation in reverse, shrinking the editor back onto thumbnail editorShown,
     * then saves the overlay and hides the editor once the animation ends.
     */
    private void hideScreenshotEditor() {
    	final View big = overlayLayout.getContentView();
    	final View small = imgOverlays.get(editorShown);
        
        findViewById(R.id.applause_problem_horizontal_scroll_view);

        // Shrinks from full size to the thumbnail size minus dip(10), the inverse of the scale
        // used in showScreenshotEditor.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1f, (float) (small.getWidth() - dip(10))/big.getWidth(),
                1f, (float) (small.getHeight() - dip(10))/big.getHeight()
        );
        scaleAnimation.setDuration(500);
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(true);

        int[] loc = new int[2];
        small.getLocationInWindow(loc);

        TranslateAnimation translateAnimation = new TranslateAnimation(
        	0, loc[0] + small.getPaddingLeft(), 0,loc[1] + small.getPaddingTop()
        );
        translateAnimation.setDuration(500);
        translateAnimation.setFillEnabled(true);
        translateAnimation.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);

        animationSet.setAnimationListener(new AnimationListener() {
             @Override
             public void onAnimationStart(Animation animation) {
            	 // The editor stops taking clicks while it shrinks.
            	 big.setClickable(false);
            	 big.setPadding(1, 1, 1, 1);
             }
             @Override
             public void onAnimationRepeat(Animation animation) {}

             @Override
             public void onAnimationEnd(Animation animation) {
            	 big.setVisibility(View.GONE);
                 big.setAnimation(null);
                 big.setPadding(0, 0, 0, 0);
                 final Bitmap overlayBitmap = overlayLayout.getOverlayBitmap();
                 // A screenshot with no overlay file yet gets a new randomly named PNG path in the
                 // same directory as the screenshot.
                 if (report.overlays.get(editorShown) == null) {
                	 final String overlayPath = new File(
         					new File(report.screenshots.get(editorShown)).getParent(),
         					Files.getRandomName("native_screen_overlay_", ".png")
                	).getAbsolutePath();
                 report.overlays.set(editorShown, overlayPath);
                 }
                 // The full-size overlay is saved to the file first; it is scaled to the thumbnail
                 // next and recycled last, after both uses.
                 saveBitmap(overlayBitmap, new File(report.overlays.get(editorShown)));
                 Bitmap b = Bitmap.createScaledBitmap(overlayBitmap, imgOverlays.get(editorShown).getWidth(), imgOverlays.get(editorShown).getHeight(), true);
                 overlayBitmaps.set(editorShown, b);
                 imgOverlays.get(editorShown).setImageBitmap(b);
                 // The editor now holds the thumbnail-sized copy in place of the full-size bitmap
                 // recycled on the next line.
                 overlayLayout.setOverlayBitmap(b);
                 overlayBitmap.recycle();
             }
        });
        big.startAnimation(animationSet);
    }

    
    /**
     * Writes the bitmap as PNG, a lossless format, so the quality value of 100 has no effect. If
     * the file cannot be opened, nothing is written and no error is reported; the stream is
     * flushed and closed in finally when it was opened.
     */
    private void saveBitmap(final Bitmap bitmap, final File file) {
    	OutputStream fOut = null;
    	try {
    	    fOut = new FileOutputStream(file);
        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
    	} catch (final FileNotFoundException e) {
    	} finally {
    		try {
    			if (fOut != null) {
        	        fOut.flush();
        	        fOut.close();
    	    	}
    		} catch (final IOException e) {
    		}
    	}
    }
    
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
    	final Rect r = new Rect();
    	
    	// Compares the touch point with the message field's on-screen bounds.
    	etxMessage.getGlobalVisibleRect(r);
    	
    	// A touch outside the focused message field clears its focus, which makes the focus
    	// listener hide the keyboard; the event is still dispatched as usual.
    	if (etxMessage.hasFocus() && !(r.contains((int) ev.getX(), (int) ev.getY()))) {
            etxMessage.clearFocus();
        }
    	
    	return super.dispatchTouchEvent(ev);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// On every resume the editor is hidden and its leftover animation and padding are reset,
    	// so it does not show on return until a thumbnail is tapped.
    	final View big = overlayLayout.getContentView();
    	big.setVisibility(View.INVISIBLE);
    	big.setAnimation(null);
        big.setPadding(0, 0, 0, 0);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back empties the description, screenshots and overlays and writes that empty report,
        	// then lets the default key handling run.
        	nextScreenShot = false;
       	 	InterprocessPreferences preferences = new InterprocessPreferences(this, "applause");    		
       	 	if (!nextScreenShot) {
       	 		report.description = null;
       	 		report.screenshots.clear();
       	 		report.overlays.clear();
       	 	} else {
       	 		report.description = etxMessage.getText().toString();
       	 	}
       	 	preferences.write(report);                 
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void finish() {
		super.finish();
        // Runs after every finish() call from this activity, so shake detection is back on
        // whenever this screen closes that way.
        Applause.getClient().getShakeDetector().enable();
	}
}
