/*
 * Builds a non-cancelable, full-screen, transparent dialog in code, with a centred white card
 * holding a title, a message, a divider and one agree button. Text and the click listener wait in
 * public fields until onCreate builds the views, which applies and then clears them. setTitle
 * writes straight to the view once it exists. messageText, agreeText and agreeListener are read
 * only in onCreate, so they must be set before the dialog is first created.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

@SuppressWarnings({"RedundantSuppression"})
public final class PrivacyPolicyDialog extends Dialog {

	public CharSequence titleText, messageText, agreeText;
	public View.OnClickListener agreeListener;
	public LinearLayout contentLayout;
	public TextView titleView, messageView, agreeButton;

	public PrivacyPolicyDialog(Context context) {
		super(context);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back presses and outside touches are both ignored, so the dialog stays until it is
		// dismissed in code.
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		// This must be requested before setContentView, which is called last.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//兼容刘海屏
		if (Build.VERSION.SDK_INT >= 28) {
			// layoutInDisplayCutoutMode exists only from API 28, hence the guard.
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			CutoutHelper.enableCutoutMode(lp);
			getWindow().setAttributes(lp);
		}

		// Hides the status bar; the flags below also hide navigation, and immersive sticky lets
		// swiped-in bars hide again.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		// 设置为全屏
		WindowManager.LayoutParams lp = Objects.requireNonNull(getWindow()).getAttributes();
		// The window fills the screen. dimAmount 0 removes the dim behind it, and the transparent
		// decor leaves only the card visible.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		lp.dimAmount = 0.0f;
		getWindow().setAttributes(lp);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

		FrameLayout container = new FrameLayout(getContext());
		container.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		containerParams.gravity = Gravity.CENTER;

		int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

		contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		GradientDrawable background = new GradientDrawable();
		// An 8 dp corner radius converted to pixels for the current density, for example 16 px at
		// density 2.
		background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
		background.setColor(getContext().getResources().getColor(android.R.color.white));
		contentLayout.setBackground(background);


		// The card is a fixed 300 dp wide and its height follows the content, for example 900 px
		// wide on a density-3 screen.
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, getContext().getResources().getDisplayMetrics()), FrameLayout.LayoutParams.WRAP_CONTENT);
		contentParams.gravity = Gravity.CENTER;
		container.addView(contentLayout, contentParams);

		titleView = new TextView(getContext());
		titleView.setTextSize(16);
		// Default title, replaced when titleText was set before creation; the field is then
		// cleared so it is applied once.
		titleView.setText("隐私政策指引");
		titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
		titleView.setTextColor(Color.parseColor("#333333"));
		if (titleText != null) {
			titleView.setText(titleText);
			titleText = null;
		}
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.leftMargin = titleParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
		titleParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
		contentLayout.addView(titleView, titleParams);

		messageView = new TextView(getContext());
		messageView.setGravity(Gravity.CENTER_HORIZONTAL);
		messageView.setTextSize(14);
		// setLineSpacing adds 22 pixels of extra space per line, not 22 dp.
		messageView.setLineSpacing(22, 1.0f);
		messageView.setTextColor(Color.parseColor("#666666"));
		// If no message was set, the text view stays empty.
		if (messageText != null) {
			messageView.setText(messageText);
			messageText = null;
		}
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		messageParams.leftMargin = messageParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
		messageParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
		contentLayout.addView(messageView, messageParams);

		View divider = new View(getContext());
		divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics()));
		dividerParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
		contentLayout.addView(divider, dividerParams);

		agreeButton = new TextView(getContext());
		agreeButton.setTextSize(14);
		agreeButton.setTextColor(Color.parseColor("#1383EB"));
		// The bold typeface is based on the title view's, so titleView must be built first.
		agreeButton.setTypeface(titleView.getTypeface(), Typeface.BOLD);
		agreeButton.setGravity(Gravity.CENTER);
		if (agreeText != null) {
			agreeButton.setText(agreeText);
			agreeText = null;
		}
		// If no listener was set beforehand, tapping the button does nothing.
		if (agreeListener != null) {
			agreeButton.setOnClickListener(agreeListener);
			agreeListener = null;
		}
		// The button is a full-width 50 dp strip under the divider.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics()));
		contentLayout.addView(agreeButton, buttonParams);

		// Sets the container, with its centred wrap-content params, as the dialog's content.
		setContentView(container, containerParams);
	}

	@Override
	public final void setTitle(CharSequence text) {
		// Before onCreate the view is null, so the text is kept and applied when the title view is
		// built.
		if (titleView == null) {
			titleText = text;
		} else {
			titleView.setText(text);
		}
	}
}
