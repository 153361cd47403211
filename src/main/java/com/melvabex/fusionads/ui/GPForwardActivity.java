package com.melvabex.fusionads.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtatec.assistant.AdBlacklist;
import com.melvabex.fusionads.AdResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Interstitial screen shown while an ad click URL is resolved to a store link. It shows a timed
 * progress bar and finishes as soon as a link is opened or the timer runs out.
 */
public class GPForwardActivity extends Activity implements
		Animator.AnimatorListener, ResolveRequest.ResultCallback {

	public static void start(Context context, String packageLabel,
			String iconUrl, ArrayList<String> clickUrls, int timeOut,
			String packageName, int pageId, int adSource) {
		// Without the Play Store package installed, only a toast is shown and no activity starts.
		if (AdBlacklist.getPackageInfo(context, "com.android.vending", 0) == null) {
			Toast.makeText(context, AdResources.string.gp_open_failed,
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(context, GPForwardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Needed because the context may not be an Activity, for example the application
			// context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("extra_icon_url", iconUrl);
			intent.putExtra("extra_package_label", packageLabel);
			intent.putStringArrayListExtra("extra_click_url", clickUrls);
			intent.putExtra("extra_packagename", packageName);
			intent.putExtra("pageId", pageId);
			intent.putExtra("adSource", adSource);
			// A negative timeout is not passed on, so the screen falls back to its 15000 ms
			// default.
			if (timeOut >= 0) {
				intent.putExtra("extra_time_out", timeOut);
			}

			context.startActivity(intent);
			if (context instanceof Activity) {
				((Activity) context).overridePendingTransition(0, 0);
			}

		}
	}

	private Animator animator;
	private boolean finished;
	private String iconUrl;
	private List<String> clickUrls;
	private String packageName, packageLabel;
	private ResolveRequest clickChecker;
	private int timeOut = 15000;
	private ProgressBar progressBar;
	private int pageId;
	private int adSource;

	private void openUri(Uri uri) {
		try {
			// Set before launching, so that a timer end or pause racing with the launch sees the
			// flow as handled, even if the launch then throws.
			finished = true;
			openAndFinish(uri);
		} catch (Exception e) {
			Toast.makeText(this, AdResources.string.gp_open_failed,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void openAndFinish(Uri uri) {
		launchView(uri);
		finish();
	}

	private boolean started;

	private void launchView(Uri uri) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (AdBlacklist.isGooglePlayAvailable(getApplicationContext())) {
			intent.setPackage("com.android.vending");
		}

		intent.setData(uri);
		this.startActivity(intent);
		started = true;
	}

	private void handleResult(Uri uri) {

		try {
			String pkgName = null;
			String referrer = null;
			boolean idMatched = false;
			try {
				pkgName = uri.getQueryParameter("id");
				referrer = uri.getQueryParameter("referrer");
				idMatched = TextUtils.equals(pkgName, this.packageName);
			} catch (Exception e) {
			}
			if (!TextUtils.isEmpty(referrer) && idMatched) {
				openUri(uri);
			} else {
				// Without a referrer or a matching id, the resolved link is ignored and a plain
				// store page for the expected package is opened.
				openUri(Uri.parse("market://details?id=" + this.packageName));
			}

			// openUri normally finishes already. This also covers the path where opening threw and
			// only a toast was shown.
			finish();
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	public void onResult(ResolveRequest req, boolean succeeded, Uri resolvedUri, String packageName, boolean fromCache) {
		if (succeeded) {
			handleResult(resolvedUri);
		} else {
			openUri(Uri.parse("market://details?id=" + this.packageName));
		}
		// Detaches this activity so a later delivery cannot call back into it.
		if (clickChecker != null) {
			clickChecker.setCallback(null);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Reaching the end of the animation without a launch means resolving took the whole
		// timeout. The user gets a timeout toast and the screen closes.
		if (!finished) {
			if (!this.isFinishing()) {
				Toast.makeText(this, AdResources.string.gp_forward_timeout,
						Toast.LENGTH_SHORT).show();
				this.finish();
			}

			return;
		}

	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AdResources.layout.activity_gp_forward);
		this.progressBar = (ProgressBar) findViewById(AdResources.id.gp_forward_progress);

		final TextView titleText = (TextView) findViewById(AdResources.id.gp_forward_text);
		Intent intent = getIntent();

		this.iconUrl = intent.getStringExtra("extra_icon_url");
		this.clickUrls = intent.getStringArrayListExtra("extra_click_url");
		this.packageName = intent.getStringExtra("extra_packagename");
		this.pageId = intent.getIntExtra("pageId", 0);
		this.adSource = intent.getIntExtra("adSource", 7);
		this.packageLabel = getIntent().getStringExtra("extra_package_label");

		// The extra can only lengthen the wait. Any value under 15000, e.g. 5000, becomes 15000.
		this.timeOut = Math.max(15000,
				intent.getIntExtra("extra_time_out", 15000));
		progressBar.setMax(10000);

		animator = ObjectAnimator.ofInt(progressBar, "progress", new int[] { 0,
				10000 });
		// Heavy deceleration makes the bar fill quickly at first and then crawl toward the end of
		// the timeout.
		animator.setInterpolator(new DecelerateInterpolator(4));
		animator.addListener(this);
		animator.setDuration(timeOut);
		if (AdBlacklist.isGooglePlayAvailable(getApplicationContext())) {
			AdClickResolver.PendingResolve pending = AdClickResolver.getInstance(this).getCached(this.packageName);

			if (pending != null) {
				try {
					// A finished, successful cached resolve is used at once, with no animation and
					// no network work.
					if (pending.isDone() && pending.isSucceeded()) {
						Uri uri = pending.getUri();
						handleResult(uri);
						return;
					}
				} catch (Exception e) {
				}
			}

			clickChecker = new ResolveRequest();
			clickChecker.getExtras().putString("pkgName", this.packageName);


			clickChecker.getExtras().putString("pageId", String.valueOf(this.pageId));
			clickChecker.getExtras().putString("adSource", String.valueOf(this.adSource));
			// The package name serves as the request URL, and therefore as the cache key and match
			// code.
			clickChecker.setUrl(this.packageName);
			clickChecker.setConnectTimeout(timeOut);
			clickChecker.addHosts(clickUrls);
			clickChecker.setCallback(new ForwardingResultCallback(this));
			clickChecker.getExtras().putString("pkgName", this.packageName);
			AdClickResolver.getInstance(this).resolve(clickChecker);

			animator.start();

			titleText.setText(getString(AdResources.string.gp_forward_title,
					this.packageLabel));
		} else {
			// Without Play available, the store link is opened right away with no resolving.
			this.openUri(Uri.parse("market://details?id=" + this.packageName));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listeners are removed first so that cancelling does not fire onAnimationEnd and its
		// timeout toast.
		if (animator.isRunning()) {
			animator.removeAllListeners();
			animator.cancel();
		}

		if (clickChecker != null) {
			clickChecker.setCallback(null);
		}
	}

	@Override
	protected void onPause() {
		// Once a link was launched, the bar jumps to full before the screen is covered.
		if (finished) {
			if (animator.isRunning()) {
				animator.end();
			}
			progressBar.setProgress(10000);
		}

		super.onPause();
	}
}
