/*
 * Carries out one of several download-screen actions, chosen by an integer code fixed at
 * construction. The actions are toggling pause and start on the activity's presenter, retrying or
 * confirming with start, restarting, or opening an external home page. Every branch except the
 * toggle first reports a labelled click through the activity's reporter.
 */
package download.click;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.solvoza.mod.download.ui.MainActivity;

public final class DownloadClickHandler implements View.OnClickListener {
	public final MainActivity activity;
	public final int action;
	
	public DownloadClickHandler (MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
	
	@Override public void onClick(View v) {
		MainActivity activity = this.activity;
		// Codes 1 and 3 behave identically. Any code outside 0 to 4 reaches default, which calls
		// restart rather than start.
		switch (action) {
			case 0:
				// The button text holds the running state: it is compared with the label set in
				// the else branch, so the shown label names what the next click will do.
				if (activity.pauseButton.getText().equals("暂停")) {
					activity.pauseButton.setText("开始");
					activity.presenter.pause();
				} else {
					activity.pauseButton.setText("暂停");
					activity.presenter.start();
				}
				break;
			case 1:
				activity.reporter.reportResourceClick("重试");
				activity.presenter.start();
				break;
			case 2:
				activity.reporter.reportResourceClick("立即跳转");
				// The app's custom URI scheme is tried first; any exception, such as no activity
				// handling that scheme, falls back to viewing the website in a browser.
				try {
					Intent intent = new Intent();
					intent.setData(Uri.parse("ghzhushou://home"));
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				} catch (Exception ignored) {
					try {
						Uri uri = Uri.parse("https://www.ghzs.com/");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
					} catch (Exception ignored1) {
						// If the browser also fails, the web address is copied to the clipboard
						// and a long toast tells the user.
						ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						manager.setPrimaryClip(ClipData.newPlainText("光环官网", "https://www.ghzs.com/"));
						Toast.makeText(activity, "打开浏览器失败，已将光环官网复制到粘贴板", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 3:
				activity.reporter.reportResourceClick("重试");
				activity.presenter.start();
				break;
			case 4:
				activity.reporter.reportResourceClick("确定");
				activity.presenter.start();
				break;
			default:
				activity.reporter.reportResourceClick("重试");
				activity.presenter.restart();
				break;
		}
	}
	
}
