/*
 * Wraps a DownloadClickHandler so that a click can first dismiss the activity's loading dialog and
 * then pass the same view on to the handler.
 */
package download.click;

import android.view.View;

import com.solvoza.mod.download.ui.MainActivity;

public final class DismissDialogClickListener implements View.OnClickListener {
	public final View.OnClickListener delegate;
	public final MainActivity activity;
	public final boolean dismissOnClick;
	
	public DismissDialogClickListener(MainActivity activity, DownloadClickHandler delegate, boolean dismissOnClick) {
		this.activity = activity;
		this.delegate = delegate;
		this.dismissOnClick = dismissOnClick;
	}
	
	@Override public void onClick(View v) {
		View.OnClickListener delegate = this.delegate;
		// With a null delegate the click does nothing, and the dialog is not dismissed either.
		if (delegate != null) {
			if (dismissOnClick) {
				activity.loadingDialog.dismiss();
			}
			delegate.onClick(v);
		}
	}
}
