/*
 * Full-screen Activity that shows download progress: it builds its whole view tree in code, then
 * hands control to a DownloadManager, which it also serves as the DownloadUi. onCreate first
 * wires the presenter and the reporter, then looks up the Activity named in the presenter's
 * manifest. When that class is not registered the screen finishes at once; otherwise it copies
 * that Activity's screen orientation, builds the layout and calls presenter.start(). The
 * view fields are created only on that success path and are read again by onConfigurationChanged,
 * which swaps the background and margins when width and height change sides.
 */
package com.solvoza.mod.download.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.dialog.CutoutHelper;
import app.ui.dialog.PrivacyPolicyDialog;

import app.download.DownloadManager;

import download.click.DownloadClickHandler;

import statistics.LogReporter;

import widget.TextProgressBar;

import presenter.DownloadUi;

import java.io.IOException;

public final class MainActivity extends Activity implements DownloadUi {
    public DownloadManager presenter;
    public LogReporter reporter;
    public FrameLayout rootLayout;
    public LinearLayout infoLayout;
    public LinearLayout bottomBar;
    public TextProgressBar progressView;
    public TextView sizeText;
    public TextView pauseButton;
    public TextView statusText;
    /**
     * Never assigned in this class; onDestroy dismisses it only when other code has set it.
     */
    public PrivacyPolicyDialog loadingDialog;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        reporter = new LogReporter(this.getApplicationContext());
        // The presenter gets this Activity both as its constructor argument and as its ui field,
        // and loadManifest() runs before the orientation check below, which reads presenter.manifest.
        presenter = new DownloadManager(this);
        presenter.listener = this;
        presenter.loadManifest();

        // Cleared only when the target Activity cannot be found; it decides between building the
        // screen and finishing.
        boolean initSuccess = true;

        // requestWindowFeature must come before setContentView, which runs near the end of the
        // success path; calling it after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 窗口背景设为透明
        getWindow().getDecorView().setBackground(new ColorDrawable());
        // Cutout attributes exist only from API 28, so older devices skip this block and keep the
        // default cutout handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            CutoutHelper.enableCutoutMode(attrs);
            getWindow().setAttributes(attrs);
        }
        // FLAG_FULLSCREEN alone leaves the navigation bar visible, which is why the system UI
        // flags below are set as well.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // 隐藏各项系统UI（状态栏、导航栏）
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                // 隐藏导航栏
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // 隐藏状态栏
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // 布局延伸到导航栏区域
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                // 沉浸式模式，滑出的系统栏会自动隐藏
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // 检查目标 Activity 是否在 Manifest 中注册，并沿用其屏幕方向
        // Without a manifest, whose load has shown its error, there is no target to check.
        if (presenter.manifest != null) {
            try {
                // getActivityInfo throws NameNotFoundException when no Activity with that class name
                // is declared for this package; flags 0 is enough because only screenOrientation is
                // read. A null class name fails inside ComponentName with a NullPointerException
                // instead of reaching this catch.
                ActivityInfo activityInfo = getPackageManager().getActivityInfo(
                        new ComponentName(this, presenter.manifest.getClassName()),
                        0);
                presenter.manifest.getClassName();
                setRequestedOrientation(activityInfo.screenOrientation);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                presenter.manifest.getClassName();
                // A missing target leaves initSuccess false, so the else branch finishes the Activity
                // without building any views.
                initSuccess = false;
            }
        }

        if (initSuccess) {
            // 构建内容布局
            rootLayout = new FrameLayout(this);
            // Clipping is turned off along root, bottomBar and infoBarLayout, so children such as
            // the progress view may draw outside their own bounds.
            rootLayout.setClipChildren(false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            Drawable background = null;
            try {
                // Orientation is judged from pixel size, not from Configuration: a 2400x1080
                // display counts as landscape, and a square one as portrait because the test is
                // strictly greater.
                if (getResources().getDisplayMetrics().widthPixels >
                        getResources().getDisplayMetrics().heightPixels) {
                    // 横屏
                    background = Drawable.createFromStream(getAssets().open("ml_assets/download/bg_landscape.webp"), null);
                } else {
                    // 竖屏
                    background = Drawable.createFromStream(getAssets().open("ml_assets/download/bg_portrait.webp"), null);
                }
            } catch (IOException ignored) {}
            // background stays null when the asset cannot be opened, and setBackground(null) then
            // leaves the root with no background instead of failing.
            rootLayout.setBackground(background);
            // LOGO 位置和大小
            int logoSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    40.f,
                    this.getResources().getDisplayMetrics()
            );
            // applyDimension multiplies by the screen density and the cast truncates: 32dp at
            // density 2.75 is 88px, while 12dp at density 2.625 is 31.5, kept as 31.
            int logoMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    32.f,
                    this.getResources().getDisplayMetrics()
            );
            ImageView logoView = new ImageView(this);
            Drawable logo = null;
            try {
                logo = Drawable.createFromStream(getAssets().open("ml_assets/download/mars_logo.webp"), null);
            } catch (IOException ignored) {}
            // logo is null when the asset is missing; the 40dp square is still laid out 32dp from
            // the top-left corner, only empty.
            logoView.setImageDrawable(logo);
            FrameLayout.LayoutParams logoLayoutParams = new FrameLayout.LayoutParams(
                    logoSize,
                    logoSize);
            logoLayoutParams.gravity = Gravity.START | Gravity.TOP;
            logoLayoutParams.topMargin = logoMargin;
            logoLayoutParams.leftMargin = logoMargin;
            rootLayout.addView(logoView, logoLayoutParams);
            // 信息展示布局
            infoLayout = new LinearLayout(this);
            infoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams infoLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            infoLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // Portrait leaves more room above the info block (200dp) than landscape (64dp);
            // onConfigurationChanged repeats the same choice, so both places must change together.
            infoLayoutParams.topMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    getResources().getDisplayMetrics().widthPixels >
                            getResources().getDisplayMetrics().heightPixels ?
                            64.f : 200.f,
                    this.getResources().getDisplayMetrics()
            );
            rootLayout.addView(infoLayout, infoLayoutParams);
            // 图标信息
            int iconSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    80.f,
                    this.getResources().getDisplayMetrics()
            );
            ImageView iconView = new ImageView(this);
            {
                String packageName = getPackageName();
                PackageManager pm = getPackageManager();
                Drawable icon = null;
                try {
                    // Icon and, below, label come from this package's own ApplicationInfo; on
                    // lookup failure icon stays null and the 80dp ImageView shows nothing.
                    icon = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
                } catch (PackageManager.NameNotFoundException e) {
                }
                iconView.setImageDrawable(icon);
            }
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                    iconSize,
                    iconSize
            );
            infoLayout.addView(iconView, iconLayoutParams);
            // 应用名称
            int appNameMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8.f,
                    this.getResources().getDisplayMetrics()
            );
            TextView appNameText = new TextView(this);
            {
                String packageName = getPackageName();
                PackageManager pm = getPackageManager();
                String appName = "";
                try {
                    appName = pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
                } catch (PackageManager.NameNotFoundException e) {
                }
                appNameText.setText(appName);
            }
            appNameText.setTextColor(Color.WHITE);
            appNameText.setTextSize(16);
            LinearLayout.LayoutParams appNameTextLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            appNameTextLayoutParams.topMargin = appNameMargin;
            infoLayout.addView(appNameText, appNameTextLayoutParams);
            // 信息文本
            int statusTextMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    12.f,
                    this.getResources().getDisplayMetrics()
            );
            // Starts with no text; nothing in this class writes to it later.
            sizeText = new TextView(this);
            sizeText.setTextColor(Color.WHITE);
            sizeText.setTextSize(12);
            LinearLayout.LayoutParams sizeTextLayoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            sizeTextLayoutParam.topMargin = statusTextMargin;
            infoLayout.addView(sizeText, sizeTextLayoutParam);
            // 进度条布局
            bottomBar = new LinearLayout(this);
            bottomBar.setOrientation(LinearLayout.HORIZONTAL);
            bottomBar.setClipChildren(false);
            bottomBar.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams bottomBarLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            bottomBarLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // Portrait lifts the bottom bar higher (116dp) than landscape (60dp); the same values
            // are repeated in onConfigurationChanged.
            bottomBarLayoutParams.bottomMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    getResources().getDisplayMetrics().widthPixels >
                            getResources().getDisplayMetrics().heightPixels ?
                            60.f : 116.f,
                    this.getResources().getDisplayMetrics()
            );
            rootLayout.addView(bottomBar, bottomBarLayoutParams);
            // 信息和进度条布局
            LinearLayout infoBarLayout = new LinearLayout(this);
            infoBarLayout.setClipChildren(false);
            infoBarLayout.setOrientation(LinearLayout.VERTICAL);
            infoBarLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams infoBarLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            bottomBar.addView(infoBarLayout, infoBarLayoutParams);
            // 进度条
            {
                progressView = new TextProgressBar(this);
                // 0xFFFFFFFF is opaque white, the same colour as the Color.WHITE used by the text
                // views.
                progressView.setProgressTextColor(0xFFFFFFFF);
                LinearLayout.LayoutParams progressViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                infoBarLayout.addView(progressView, progressViewParams);
            }
            // 进度条文案
            statusText = new TextView(this);
            statusText.setTextColor(Color.WHITE);
            statusText.setTextSize(12);
            LinearLayout.LayoutParams statusTextLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            statusTextLayoutParams.topMargin = statusTextMargin;
            infoBarLayout.addView(statusText, statusTextLayoutParams);
            // 暂停按钮
            pauseButton = new TextView(this);
            pauseButton.setTextSize(12);
            pauseButton.setText("暂停");
            pauseButton.setTextColor(Color.WHITE);
            pauseButton.setGravity(Gravity.CENTER);
            pauseButton.setOnClickListener(new DownloadClickHandler(this, 0));
            GradientDrawable pauseBtnBg = new GradientDrawable();
            // A 100dp radius is far more than half of the 28dp button height, so the background is
            // drawn as a pill with fully rounded ends.
            pauseBtnBg.setCornerRadius(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    100.f,
                    this.getResources().getDisplayMetrics()
            ));
            pauseBtnBg.setColor(Color.parseColor("#2496FF"));
            pauseButton.setBackground(pauseBtnBg);
            // The button is a fixed 56x28dp, so longer labels are clipped rather than widening it.
            LinearLayout.LayoutParams pauseButtonLayoutParams = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            56.f,
                            this.getResources().getDisplayMetrics()
                    ),
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            28.f,
                            this.getResources().getDisplayMetrics()
                    )
            );
            pauseButtonLayoutParams.leftMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16.f,
                    this.getResources().getDisplayMetrics()
            );
            // The top margin is half of the progress view's text gap plus text height, which
            // shifts the button down within the vertically centred bottomBar; the sum is an int
            // before halving, so 25 gives 12.
            pauseButtonLayoutParams.topMargin = (int)
                    (progressView.getTextGap() + progressView.getTextBounds().height()) / 2;
            bottomBar.addView(pauseButton, pauseButtonLayoutParams);

            // setContentView runs only after every view exists, and start runs last so the
            // presenter drives views that are already attached.
            setContentView(rootLayout, layoutParams);
            presenter.start();
        } else {
            // Leaves without setContentView; on this path every view field stays null.
            finish();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Runs only for changes the Activity declares it handles, and reads rootLayout, bottomBar
        // and infoLayout, which exist only after a successful onCreate.
        super.onConfigurationChanged(newConfig);
        // 更新背景
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        Drawable background = null;
        String bgRes = "";
        // Same width-versus-height test and asset paths as onCreate: rotating a 1080x2400 phone to
        // 2400x1080 swaps in the landscape image.
        if (widthPixels > heightPixels) {
            bgRes = "ml_assets/download/bg_landscape.webp";
        } else {
            bgRes = "ml_assets/download/bg_portrait.webp";
        }
        try {
            background = Drawable.createFromStream(getAssets().open(bgRes), null);
        } catch (IOException ignored) {}
        rootLayout.setBackground(background);
        // 更新底部进度栏和信息布局的位置
        ViewGroup.MarginLayoutParams bottomBarLayoutParams = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
        bottomBarLayoutParams.bottomMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                widthPixels > heightPixels ? 60.f : 116.f,
                this.getResources().getDisplayMetrics());
        // The casts hold because both views were added with FrameLayout.LayoutParams, a
        // MarginLayoutParams subclass, so the margins are edited in place.
        ViewGroup.MarginLayoutParams infoLayoutParams = (ViewGroup.MarginLayoutParams) infoLayout.getLayoutParams();
        infoLayoutParams.topMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                widthPixels > heightPixels ? 64.f : 200.f,
                this.getResources().getDisplayMetrics());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog that is still showing from outliving the Activity's
        // window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Every call, including all the size lookups above, applies a default Configuration to the
     * Resources object itself, not a copy, so settings such as the user's font scale are dropped
     * before any size or resource is read.
     */
    @Override
    public final Resources getResources() {
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        // 重置为默认配置
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

}
