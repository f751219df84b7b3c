/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile.bannerads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.ads.AdSize;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A placeholder banner: it loads for a placement once the SDK is initialized, then shows "Ad"
 * (a tap is a click) with a close control. It is displayed when it is attached to a window.
 */
public class BannerView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Function0<Unit> onDisplayed;
    private Function0<Unit> onClicked;
    private Function0<Unit> onClosed;
    private Function0<Unit> onLoaded;
    private Function1<String, Unit> onFailed;
    private boolean loaded;
    private boolean destroyed;

    public BannerView(Activity activity) {
        super(activity);
    }

    public void setOnDisplayed(Function0<Unit> listener) {
        onDisplayed = listener;
    }

    public void setOnClicked(Function0<Unit> listener) {
        onClicked = listener;
    }

    public void setOnClosed(Function0<Unit> listener) {
        onClosed = listener;
    }

    public void setOnFailed(Function1<String, Unit> listener) {
        onFailed = listener;
    }

    public void setOnLoaded(Function0<Unit> listener) {
        onLoaded = listener;
    }

    public void load(AdSize size, LoadParams params, Function1<BannerLoadResult, Unit> onResult) {
        String error = !SolriviaMobile.isInitialized() ? "SDK is not initialized"
                : params.getPlacementId() == null || params.getPlacementId().trim().isEmpty() ? "No placement id" : null;
        main.post(() -> {
            if (destroyed) {
                return;
            }
            if (error != null) {
                onResult.invoke(new BannerLoadFailure(error));
                return;
            }
            onResult.invoke(new BannerLoadSuccess());
            main.post(() -> {
                if (!destroyed) {
                    showCreative(size);
                }
            });
        });
    }

    private void showCreative(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(33, 99, 201));
        ad.setTextColor(Color.WHITE);
        ad.setOnClickListener(view -> onClicked.invoke());
        addView(ad, new LayoutParams((int) (size.getWidth() * density), (int) (size.getHeight() * density)));
        TextView close = new TextView(getContext());
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(view -> onClosed.invoke());
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
        loaded = true;
        onLoaded.invoke();
        if (isAttachedToWindow()) {
            onDisplayed.invoke();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded && !destroyed) {
            onDisplayed.invoke();
        }
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
