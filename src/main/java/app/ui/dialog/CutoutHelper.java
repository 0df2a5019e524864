/*
 * Lets a window's layout extend into the display cutout on short edges; this field exists only
 * from API 28.
 */
package app.ui.dialog;

import android.view.WindowManager;

/**
 * 全面屏适配辅助类，使绘制区域无视刘海屏边界，绘制到刘海屏中。
 */
public abstract class CutoutHelper {
	/**
	 * 启用刘海屏
	 */
	public static void enableCutoutMode(WindowManager.LayoutParams params) {
		params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	}
}
