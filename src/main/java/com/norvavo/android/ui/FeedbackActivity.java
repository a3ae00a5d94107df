/*
 * Shows a full-screen feedback form for a Report kept in the inter-process preference store
 * "applause". onCreate reads the report, fills the message field and rating bar, and sizes a
 * thumbnail of the first screenshot; tapping the thumbnail opens a full-size preview with an
 * animation. Sending checks the message and rating, writes the report back marked ready and
 * finishes. Back closes an open preview; otherwise it writes the report back with its description,
 * screenshots and overlays cleared. Whether the preview is visible decides how the options menu
 * and Back behave, and finish switches the client's shake detector on again.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.messages.Report;
import com.norvavo.android.util.InterprocessPreferences;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends LockedActivity {

	/**
	 * Read from the "applause" store in onCreate, then changed in place by the rating listener,
	 * sendReport and onBackPressed before it is written back.
	 */
	Report report;
	List<Bitmap> bigBitmap = new ArrayList<Bitmap>();
	public static final String TAG = FeedbackActivity.class.getSimpleName();
	private DisplayMetrics displayMetrics;
	private ImageButton btnNext;
	private EditText etxMessage;
	private TextView txtIncludesScreen;
	public static final String STATE_MESSAGE = "message";
	/**
	 * Length in milliseconds of both the preview's opening and closing animations.
	 */
	private static final int animationDuration = 500;
	private ImageView previewLayout;
	private Bitmap bitmap;
	/**
	 * Only the Next button's id triggers a send; clicks from any other view are ignored.
	 */
	private final View.OnClickListener buttonsListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (v.getId() == R.id.applause_feedback_btn_next) {
				sendReport();
			}
		}
	};
	/**
	 * Found by the same id as etxMessage, so both fields refer to the same text view.
	 */
	private EditText messageEdit;

	/**
	 * Launches through LockedActivity.startActivity, which passes the anonymous flag as an intent
	 * extra.
	 */
	public static void start(final QaClient qaClient, boolean anonymous) {
		startActivity(qaClient, anonymous, FeedbackActivity.class);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		InterprocessPreferences preferences = new InterprocessPreferences(this,
				"applause");
		try {
			// Loads the report last written to the "applause" store, by this activity or by
			// another process.
			report = (Report) preferences.read();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		displayMetrics = getResources().getDisplayMetrics();
		View feedback = getLayoutInflater().inflate(R.layout.applause_feedback,
				null);
		setContentView(feedback);
		messageEdit = (EditText) feedback.findViewById(R.id.applause_feedback_message_edit);
		messageEdit.setText(report.description);
		
		// Losing focus hides the soft keyboard; dispatchTouchEvent clears the focus on touches
		// outside the field, which fires this listener.
		messageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager)messageEdit.getContext()
				    .getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		RatingBar ratingBar = (RatingBar) findViewById(R.id.applause_feedback_rating_bar);
		// The bar starts at zero here, and the listener stores each change truncated to an int:
		// 3.5 stars are kept as 3.
		ratingBar.setRating(0);
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				report.rating = (int) rating;
			}
		});
		
		// Keeps the soft keyboard hidden when the window first appears.
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
		final ViewGroup screenshot = (ViewGroup) feedback
		.findViewById(R.id.applause_feedback_screenshot);
		btnNext = (ImageButton) findViewById(R.id.applause_feedback_btn_next);		
		etxMessage = (EditText) findViewById(R.id.applause_feedback_message_edit);
		etxMessage.setText(report.description);

		// Screen shot thumbnail click handling
		screenshot.setClickable(true);
		// The thumbnail image is the first child of the screenshot container.
		ImageView img = (ImageView) screenshot.getChildAt(0);

		screenshot.setOnClickListener(buttonsListener);
		// Tapping the thumbnail opens the full-size preview with the animation.
		screenshot.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showScreenshotEditor(false);
			}
		});
		// Screen shot handling
		if (report.screenshots.get(0) != null) {
			// A bitmap too large to decode in memory falls back to the warning icon.
			try {
				bitmap = BitmapFactory.decodeFile(report.screenshots.get(0));
			} catch (OutOfMemoryError e) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.applause_ic_warn);
			}
			// A file that is gone or cannot be decoded gives null, without an error: the warning
			// icon is shown then as well.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.applause_ic_warn);
			}
			float defaultScale = 0;
			RelativeLayout.LayoutParams params = null;

			//if the screen orientation is landscape
			if(getWindow().getWindowManager().getDefaultDisplay().getWidth()>getWindow().getWindowManager().getDefaultDisplay().getHeight()){
				//in landscape, the thumbnail's reference size is 118 dip
				defaultScale = 118.0f;
			} else {
				//in portrait, the thumbnail's reference size is 140 dip
				defaultScale = 140.0f;
			}

			//If the screenshot is wider than tall, then scale it to target,
			//calculate the height as percentage of width
			if(bitmap.getWidth()>bitmap.getHeight()){
				params = (RelativeLayout.LayoutParams) screenshot.getLayoutParams();
				// The new params are built from the current ones as margin params, so the
				// container's margins carry over.
				RelativeLayout.LayoutParams snapShotLayoutParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
				// The long side gets the reference size and the short side keeps the aspect ratio:
				// a 1280x720 shot on a portrait screen gets a width of dip(140) and a height of
				// dip(140*720/1280) = dip(78.75).
				snapShotLayoutParams.width=dip(defaultScale);
				snapShotLayoutParams.height=dip(defaultScale*bitmap.getHeight()/bitmap.getWidth());
				screenshot.setLayoutParams(snapShotLayoutParams);
			} else { //similarly for tall images
				params = (RelativeLayout.LayoutParams) screenshot.getLayoutParams();
				RelativeLayout.LayoutParams snapShotLayoutParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
				// For a 720x1280 shot on a landscape screen the height is dip(118) and the width
				// is dip(118*720/1280) = dip(66.375).
				snapShotLayoutParams.width = dip(defaultScale*bitmap.getWidth()/bitmap.getHeight());
				snapShotLayoutParams.height = dip(defaultScale);
				screenshot.setLayoutParams(snapShotLayoutParams);
			}
			img.setBackgroundColor(Color.BLACK);
			img.setImageBitmap(bitmap);
		} else {
			// With no first screenshot the thumbnail image is removed from the layout.
			img.setVisibility(View.GONE);
		}

		btnNext.setOnClickListener(buttonsListener);
		
		if (savedInstanceState != null) {
			// Restores the message typed before a configuration change; onRestoreInstanceState
			// later sets it again together with the rating and check box.
			etxMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
		}

		// Prepping the screen shot part
		try {
			// The preview shows the same bitmap as the thumbnail, or nothing when there was no
			// screenshot.
			previewLayout = (ImageView) findViewById(R.id.applause_screenshot_preview);
			previewLayout.setImageBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			Toast.makeText(
					this,
					"There was not enough memory to start problem reporting tool",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	protected int dip(final float dips) {
		// Converts dips to pixels, rounded to the nearest pixel: at density 2.0, 78.75 dips gives
		// 157.5 + 0.5 = 158.
		return (int) (displayMetrics.density * dips + 0.5f);
	}
	
	@Override
	public void onSaveInstanceState(final Bundle out) {
		if (etxMessage != null) {
			out.putString(STATE_MESSAGE, etxMessage.getText().toString());
		}
		// The rating and the check box state are saved under "rating" and "sendScreenshot" for
		// onRestoreInstanceState; the rating is stored truncated to an int.
		RatingBar ratingBar = (RatingBar) findViewById(R.id.applause_feedback_rating_bar);
		out.putInt("rating", (int) ratingBar.getRating());
		CheckBox checkBox = (CheckBox) findViewById(R.id.applause_feedback_include_screenshot_check_box);
		out.putBoolean("sendScreenshot", checkBox.isChecked());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		String txt = savedInstanceState.getString(STATE_MESSAGE);
		// A missing message restores as empty text.
		etxMessage.setText(txt == null ? "" : txt);
		RatingBar ratingBar = (RatingBar) findViewById(R.id.applause_feedback_rating_bar);
		ratingBar.setRating(savedInstanceState.getInt("rating", 0));
		CheckBox checkBox = (CheckBox) findViewById(R.id.applause_feedback_include_screenshot_check_box);
		// If the key is missing the check box stays checked, so the screenshot is included by
		// default.
		checkBox.setChecked(savedInstanceState.getBoolean("sendScreenshot", true));
		
	}

	/*
	 * Swallows the first menu item while the screenshot preview is shown.
	 */
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		if (item.getItemId() == Menu.FIRST && previewLayout.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The options menu shows only while the screenshot preview is visible.
		return previewLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onBackPressed() {
		// A first Back press closes an open preview; only a press with the preview hidden leaves
		// the form.
		if (previewLayout.getVisibility() == View.VISIBLE) {
			hideScreenshotEditor();
		} else {
			InterprocessPreferences preferences = new InterprocessPreferences(this, "applause");
			// Leaving by Back clears the description, screenshots and overlays before the report
			// is written back to the store.
			report.description = null;
			report.screenshots.clear();
			report.overlays.clear();
			CheckBox sendScreenshotCheckBox = (CheckBox) findViewById(R.id.applause_feedback_include_screenshot_check_box);
			if (!sendScreenshotCheckBox.isChecked()) {
				report.screenshots.clear();
			}
			preferences.write(report);
			super.onBackPressed();
		}
	}

	private void sendReport() {
		String message = etxMessage.getText().toString();
		// The message must be empty or at least 10 characters long: "hello" (5) shows the
		// no-message toast, an empty message shows the no-rating toast, a 12-character message
		// with rating 0 shows the no-rating toast, and one with rating 3 is saved.
		if (!(message != null && message.length() > 0 && message.length() < 10)) {
			if (report.rating == 0 || (message != null && message.length() == 0)) {
				Toast.makeText(this, R.string.applause_feedback_toast_no_rating,
						Toast.LENGTH_LONG).show();
			} else {
				report.description = message;
				report.ready = true;
				// Without the check mark the report goes without its screenshot.
				CheckBox sendScreenshotCheckBox = (CheckBox) findViewById(R.id.applause_feedback_include_screenshot_check_box);
				if (!sendScreenshotCheckBox.isChecked()) {
					// The first slot is set to null rather than removed, which is the same test
					// onCreate uses to show no thumbnail.
					report.screenshots.set(0, null);
				}
				// The write comes before finish, which then switches the shake detector on again.
				writeReportToSharedPreferences();
				finish();
			}
		} else {
			Toast.makeText(this, R.string.applause_problem_toast_no_message,
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Shows the editor for the screen shot.
	 */
	private void showScreenshotEditor(final boolean immediate) {

			// big is the full-size preview and small is the thumbnail container it grows out of.
			final View big = previewLayout;
			final ViewGroup small = (ViewGroup) findViewById(R.id.applause_feedback_screenshot);

		if (immediate) {
			big.setVisibility(View.VISIBLE);
			big.invalidate();
		} else {

			// Scale from small image to large image size
			ScaleAnimation scaleAnimation = new ScaleAnimation(
					((float) small.getWidth()) / big.getWidth(), 1.0f,
					((float) small.getHeight()) / big.getHeight(), 1.0f);
			// The scale above runs from the thumbnail-to-preview size ratio, e.g. 210/1080 ≈ 0.19
			// in width, up to full size; the ratio needs the preview already measured, which
			// onResume provides.
			scaleAnimation.setDuration(animationDuration);
			// Fill before and after keep the start transform in force before the first frame and
			// the end transform after the last.
			scaleAnimation.setFillEnabled(true);
			scaleAnimation.setFillBefore(true);
			scaleAnimation.setFillAfter(true);

			int[] location = new int[2];
			// The translation starts at the thumbnail's window position plus its padding, so the
			// preview seems to grow from the thumbnail's image area into its own place.
			small.getLocationInWindow(location);

			TranslateAnimation translateAnimation = new TranslateAnimation(
					location[0] + small.getPaddingLeft(), 0, location[1]
							+ small.getPaddingTop(), 0);
			translateAnimation.setDuration(animationDuration);
			translateAnimation.setFillEnabled(true);
			translateAnimation.setFillBefore(true);
			translateAnimation.setFillAfter(true);

			// Passing true makes the scale and the translation share one interpolator so they move
			// in step.
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillEnabled(true);
			animationSet.setFillBefore(true);
			animationSet.setFillAfter(true);
			animationSet.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
					// The preview becomes visible only when the animation starts, with a one-pixel
					// padding that onAnimationEnd removes again.
					big.setVisibility(View.VISIBLE);
					big.invalidate();
					big.setPadding(1, 1, 1, 1);
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					// The preview takes clicks only once it is fully open; hideScreenshotEditor
					// turns this off as the close begins.
					big.setClickable(true);
					big.setAnimation(null);
					big.setPadding(0, 0, 0, 0);
				}
			});
			big.startAnimation(animationSet);
		}
	}

	/*
	 * Hides the screen shot editing view.
	 */
	private void hideScreenshotEditor() {

		// Plays the opening animation in reverse, from full size and position down to the
		// thumbnail's ratio and window position.
		final View big = previewLayout;
		final ViewGroup small = (ViewGroup) findViewById(R.id.applause_feedback_screenshot);
		
			// Scale from large image to small image size
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f,
					((float) small.getWidth()) / big.getWidth(), 1.0f,
					((float) small.getHeight()) / big.getHeight());

			scaleAnimation.setDuration(animationDuration);
			scaleAnimation.setFillEnabled(true);
			scaleAnimation.setFillAfter(true);

			int[] location = new int[2];
			small.getLocationInWindow(location);

			TranslateAnimation translateAnimation = new TranslateAnimation(0,
					location[0] + small.getPaddingLeft(), 0, location[1]
							+ small.getPaddingTop());
			translateAnimation.setDuration(animationDuration);
			translateAnimation.setFillEnabled(true);
			translateAnimation.setFillAfter(true);

			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillEnabled(true);
			animationSet.setFillAfter(true);

			animationSet.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
					big.setClickable(false);
					big.setPadding(1, 1, 1, 1);
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {

				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					// The preview stays visible through the shrink and is removed from the layout
					// only when it ends.
					big.setVisibility(View.GONE);
					big.setAnimation(null);
					big.setPadding(0, 0, 0, 0);
				}
			});
			big.startAnimation(animationSet);
	}
	
	private void writeReportToSharedPreferences() {
		InterprocessPreferences sharedPreferences = new InterprocessPreferences(this,
				"applause");
		// Takes the text from messageEdit, the same view sendReport has just checked, so the
		// stored description is the validated message.
		report.description = messageEdit.getText().toString();
		sharedPreferences.write(report);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch outside the message field clears its focus, and the focus listener then hides
		// the keyboard.
		Rect r = new Rect();
		etxMessage.getGlobalVisibleRect(r);

		if (etxMessage.hasFocus() && !r.contains((int)ev.getX(), (int)ev.getY())) {
			etxMessage.clearFocus();
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume puts the preview back in its closed state, with no leftover animation or
		// padding.
		final View big = previewLayout;
		// INVISIBLE, not GONE: the preview keeps its layout size, which the scale ratios divide
		// by, but is not shown.
		big.setVisibility(View.INVISIBLE);
		big.setAnimation(null);
		big.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Switches the client's shake detector on after finishing, the same step
		// LockedActivity.startActivity takes when this activity cannot be started.
		Applause.getClient().getShakeDetector().enable();

	}

}
