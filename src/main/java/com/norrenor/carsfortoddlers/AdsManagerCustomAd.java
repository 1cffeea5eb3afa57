package com.norrenor.carsfortoddlers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Mediation banner that builds a local image banner; a click opens the store page for the app id
 * read from resources.
 */
public class AdsManagerCustomAd implements CustomEventBanner {
    @Override
    public void requestBannerAd(final CustomEventBannerListener listener,
                                final Activity activity,
                                String label,
                                String serverParameter,
                                AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Object customEventExtra) {

        final String appId = activity.getResources().getString(R.string.admob_ad_alt_ad_uri_id);

        // build the banner view sized to the requested ad size
        final View adView = AdsManagerCustomAd.getCustomAdView(activity, adSize.getWidthInPixels(activity.getBaseContext()), adSize.getHeightInPixels(activity.getBaseContext()));

        adView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Reports click, present and leave in that order. A failure here is
                            // logged and does not stop the store launch below.
                            listener.onClick(); // notify Admob that user clicked ad
                            listener.onPresentScreen();
                            listener.onLeaveApplication();
                        } catch (Exception e) {
                            CrashHandler.logException(e);
                        }

                        try {
                            // Tries the market: scheme first and falls back to the web store URL
                            // when no activity handles it. The fallback launch is not caught.
                            Intent intentVw = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
                            activity.startActivity(intentVw);
                        } catch (ActivityNotFoundException ex) {
                            Intent intentVw = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId));
                            activity.startActivity(intentVw);
                        }
                    }
                }
        );

        // A layout without its image (none chosen or decoding failed) is reported as a failure.
        if (((ViewGroup) adView).getChildCount() == 0) {
            listener.onFailedToReceiveAd();
            return;
        }
        listener.onReceivedAd(adView); // notify Admob that custom ad is received
    }

    @Override
    public void destroy() {
    }

    /**
     * Always returns the layout. If building the image throws, the error is logged and the layout
     * has no child.
     */
    public static View getCustomAdView(Activity activity, int desiredWidth, int desiredHeight) {
        // custom banner view hierarchy
        LinearLayout bannerLayout = new LinearLayout(activity);

        // A height of 0 gives an infinite ratio rather than an exception. For example, 320x50
        // gives 6.4, which fails the wide-banner test below.
        double desiredAspectRatio = (double)desiredWidth / (double)desiredHeight;

        try {

            // the image view for the banner
            ImageView iv = new ImageView(activity);

            TypedArray adViewTypedArray = activity.getResources().obtainTypedArray(R.array.admob_ad_alt_ad_resource_ids);
            // The last image of the list, unless the list has at least two entries and the banner
            // is at most 96 px high with a ratio of at least 10.
            int adImageId = adViewTypedArray.getResourceId(adViewTypedArray.length() - 1, 0);

            // only short, wide banners get the first image of the list
            if (adViewTypedArray.length() >= 2 && desiredHeight <= 96 && desiredAspectRatio >= 10.0) {
                adImageId = adViewTypedArray.getResourceId(0, 0);
            }

            // Recycled as soon as the id is read; the array must not be used after this.
            adViewTypedArray.recycle();        // recycle the typed array as recommended by Android

            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), adImageId);
            if (bitmap == null) {
                throw new IllegalStateException("No house ad image for " + desiredWidth + "x" + desiredHeight);
            }

            iv.setImageBitmap(bitmap);

            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // this enables the image to resize to the width/height of the banner
            iv.setAdjustViewBounds(true);


            // set the width of the image view based on the width of the ad
            iv.setLayoutParams(new LinearLayout.LayoutParams(desiredWidth, desiredHeight));

            // for the layout, we want 1 child - an image
            bannerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            bannerLayout.setBackgroundResource(R.drawable.ad_background);
            bannerLayout.addView(iv);
        }
        catch (Exception ex) {
            // log exception
            CrashHandler.logException(ex);
        }
        return bannerLayout;
    }
}
