/*
 * Draws a percentage label above a rounded, left-to-right gradient bar that sits over a
 * translucent track. Setters change fields and the text paint, then either invalidate or request
 * layout. The bounds of the track and the bar are recomputed lazily in onDraw from bits in
 * dirtyFlags, which setters raise and onDraw clears. Text bounds measured in updateTextPaint feed
 * both the minimum height and the vertical offset of the bar.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;

public final class TextProgressBar extends View {
	public final Paint textPaint = new Paint();
	public final Rect textBounds = new Rect();
	
	public int progressTextColor = Color.BLACK;
	public int progress;
	// 0b10: bar bounds need updating, 0b100: layer bounds need updating
	public int dirtyFlags = 0b111;
	
	public boolean drawProgressText = true;
	/**
	 * The int cast truncates 4dp to whole pixels; at density 2.625, 10.5 becomes 10.
	 */
	public float cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	/**
	 * Converting 12sp with scaledDensity makes the user's font scale apply.
	 */
	public float progressTextSize = 12f * getResources().getDisplayMetrics().scaledDensity;
	public float progressTextGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
	public float barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
	
	public GradientDrawable backgroundDrawable;
	public GradientDrawable barDrawable;
	
	public LayerDrawable layerDrawable;
	
	public TextProgressBar(Context context) {
		super(context, null, 0);
		backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setCornerRadius(cornerRadius);
		// The track is white at alpha 51 of 255, about 20% opacity.
		backgroundDrawable.setColor(Color.argb(51, 255, 255, 255));
		barDrawable = new GradientDrawable();
		barDrawable.setCornerRadius(cornerRadius);
		barDrawable.setGradientCenter(0.2f, 0.5f);
		barDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		barDrawable.setColors(new int[]{Color.parseColor("#4BC7FF"), Color.parseColor("#2496FF")});
		// The track is listed first, so the bar draws on top of it.
		layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable, barDrawable});
		updateTextPaint();
	}
	
	public final void updateTextPaint() {
		textPaint.setTextSize(progressTextSize);
		textPaint.setColor(progressTextColor);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		String progressText = getProgressText();
		// Caches the bounds of the current label: its height sets the minimum height and the draw
		// offset, and its width centres the label.
		textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
	}
	
	private String getProgressText() {
		return this.progress + "%";
	}
	
	public GradientDrawable getProgressBackgroundDrawable() {
		return backgroundDrawable;
	}
	
	public GradientDrawable getProgressBarDrawable() {
		return barDrawable;
	}
	
	@Override public int getSuggestedMinimumHeight() {
		float barHeight = this.barHeight;
		int minimumHeight = getMinimumHeight();
		// For example, an 8dp gap plus an 8dp bar plus the label height.
		return (int) Math.max(minimumHeight, progressTextGap + barHeight + textBounds.height());
	}
	
	@Override public int getSuggestedMinimumWidth() {
		return (int) Math.max(
				getMinimumWidth(),
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 208, getResources().getDisplayMetrics())
		);
	}
	
	public Rect getTextBounds() {
		return textBounds;
	}
	
	public float getTextGap() {
		return this.progressTextGap;
	}
	
	@Override public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The layer is sized before the bar because resizing the LayerDrawable also resizes its
		// layers, which would overwrite the narrowed bar.
		if ((dirtyFlags & 0b100) != 0) {
			layerDrawable.setBounds(0, 0, getWidth(), (int) barHeight);
			dirtyFlags &= ~0b100;
		}
		if ((dirtyFlags & 0b10) != 0) {
			// The bar keeps at least twice the corner radius so its rounded ends still show at 0%.
			// For example, width 500, radius 10 and progress 50 give 20 + 480*50/100 = 260.
			int t = (int) cornerRadius * 2;
			barDrawable.setBounds(0, 0, t + ((getWidth() - t) * progress) / 100, (int) barHeight);
			dirtyFlags &= ~0b10;
		}
		if (drawProgressText) {
			// Subtracting half the text width centres the label on the bar's right end; the text
			// height serves as the baseline.
			canvas.drawText(getProgressText(), barDrawable.getBounds().width() - textBounds.width() / 2, textBounds.height(), textPaint);
		}
		canvas.save();
		// Moves the bar below the label and the gap; restore undoes the shift for anything drawn
		// later.
		canvas.translate(0, textBounds.height() + progressTextGap);
		layerDrawable.draw(canvas);
		canvas.restore();
	}
	
	@Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getSuggestedMinimumWidth();
		{
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			int size = MeasureSpec.getSize(widthMeasureSpec);
			// Only EXACTLY uses the given size; AT_MOST and UNSPECIFIED both fall back to the
			// suggested minimum, even above an AT_MOST limit.
			w = MeasureSpec.EXACTLY == mode ? size : w;
		}
		int h = getSuggestedMinimumHeight();
		{
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			int size = MeasureSpec.getSize(heightMeasureSpec);
			h = MeasureSpec.EXACTLY == mode ? size : h;
		}
		// The sizes are final, so they are set as measured rather than passed on as specs.
		setMeasuredDimension(w, h);
	}
	
	public void setCornerRadius(final float cornerRadius) {
		if (this.cornerRadius == cornerRadius) {
			return;
		}
		this.cornerRadius = cornerRadius;
		backgroundDrawable.setCornerRadius(cornerRadius);
		barDrawable.setCornerRadius(cornerRadius);
		boolean flag = false;
		// invalidate is called only when a bit was newly set; if both were already pending, no
		// extra call is made.
		if ((dirtyFlags & 0b10) == 0) {
			dirtyFlags |= 0b10;
			flag = true;
		}
		if ((dirtyFlags & 0b100) == 0) {
			dirtyFlags |= 0b100;
			flag = true;
		}
		if (flag) {
			invalidate();
		}
	}
	
	public void setDrawProgressText(boolean drawProgressText) {
		this.drawProgressText = drawProgressText;
		invalidate();
	}
	
	public void setProgress(int progress) {
		// Values above 100 clamp to 100; negative values pass through unchanged.
		progress = Math.min(progress, 100);
		if (this.progress == progress) {
			return;
		}
		this.progress = progress;
		// The label is remeasured because a change in digit count changes its width.
		updateTextPaint();
		// If the bar bit is already set, no further invalidate is issued.
		if ((dirtyFlags & 0b10) == 0) {
			dirtyFlags |= 0b10;
			invalidate();
		}
	}
	
	public void setProgressTextColor(final int progressTextColor) {
		if (this.progressTextColor == progressTextColor) {
			return;
		}
		this.progressTextColor = progressTextColor;
		updateTextPaint();
		invalidate();
	}
	
	public void setProgressTextGap(final float textGap) {
		// The argument is in dp and is converted to pixels before comparing, so repeating the same
		// dp value does nothing.
		float gap = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, textGap, getResources().getDisplayMetrics());
		if (this.progressTextGap == gap) {
			return;
		}
		this.progressTextGap = gap;
		// The gap changes the minimum height, so layout is requested instead of just a redraw.
		requestLayout();
	}
	
	public void setProgressTextSize(final float size) {
		// The argument is in sp; a new size changes the text bounds and therefore the height.
		float value = size * getResources().getDisplayMetrics().scaledDensity;
		if (this.progressTextSize != value) {
			this.progressTextSize = value;
			updateTextPaint();
			requestLayout();
		}
	}
}
