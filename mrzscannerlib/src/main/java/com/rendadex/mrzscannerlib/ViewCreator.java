/*
 * Builds scanner UI controls in code and adds them to a caller-supplied container. Sizes are given
 * in dp and converted to pixels for the device. The button helpers cast the view to ViewGroup and
 * use FrameLayout parameters, so they expect a FrameLayout-style parent.
 */
package com.rendadex.mrzscannerlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ViewCreator {

    static void addGalleryButton(View view, View.OnClickListener onClickListener) {
        final ImageButton btn = new ImageButton(view.getContext());

        // At 44dp square with 30dp margins, the button sits in the bottom-left corner.
        int btnLen = ScannerUtils.dpToPx(44, view.getContext());
        int galleryMargin = ScannerUtils.dpToPx(30, view.getContext());
        FrameLayout.LayoutParams btnP = new FrameLayout.LayoutParams(
                btnLen, btnLen);
        btnP.setMargins(galleryMargin, 0, 0, galleryMargin);
        // The margin is applied only on the left and bottom, matching this gravity.
        btnP.gravity = Gravity.BOTTOM | Gravity.LEFT;

        btn.setLayoutParams(btnP);
        btn.setImageResource(R.drawable.mrz_ic_gallery);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setOnClickListener(onClickListener);
        ((ViewGroup) view).addView(btn);
    }

    static void addShutterButton(View view, View.OnClickListener onClickListener) {
        final Button btn = new Button(view.getContext());

        // A 56dp round button is centred along the bottom edge and raised 18dp from it.
        int btnLen = ScannerUtils.dpToPx(56, view.getContext());
        int shutterMargin = ScannerUtils.dpToPx(18, view.getContext());

        FrameLayout.LayoutParams shutterBtnP = new FrameLayout.LayoutParams(
                btnLen, btnLen);
        shutterBtnP.gravity = Gravity.BOTTOM | Gravity.CENTER;
        shutterBtnP.bottomMargin = shutterMargin;

        btn.setLayoutParams(shutterBtnP);
        btn.setBackgroundResource(R.drawable.mrz_circle_btn_bg);
        btn.setOnClickListener(onClickListener);
        ((ViewGroup) view).addView(btn);
    }

    static ImageView addImageOverlay(View view, RelativeLayout relativeLayout, Bitmap customOverlay, int id) {
        final ImageView imageView = new ImageView(view.getContext());
        // The size is taken from the view's current dimensions, so a view that has not been laid
        // out yet yields a 0x0 overlay.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setLayoutParams(layoutParams);

        imageView.setBackgroundColor(Color.TRANSPARENT);
        // A supplied bitmap takes precedence over the resource id, and an id of -1 means no image.
        if (customOverlay != null) {
            imageView.setImageBitmap(customOverlay);
        } else if (id != -1) {
            imageView.setImageResource(id);
        }

        // The overlay goes into relativeLayout, not into view, which only provides the context and
        // size.
        relativeLayout.addView(imageView);
        return imageView;
    }

    static ScrollView lockScrollView(View view) {
        // If the view has no view with this id, the lookup gives null and the next call throws.
        final ScrollView scrollView = view.findViewById(R.id.mrz_scroll_view);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops the user from scrolling the view.
                return true;
            }
        });
        return scrollView;
    }

}
