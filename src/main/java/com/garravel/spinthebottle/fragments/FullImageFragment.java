/*
 * Shows one picture in a full-screen, untitled black dialog with a close button. Each factory sets
 * only one source. onViewCreated prefers the bitmap and otherwise loads the URL through
 * CommonUtils, which falls back to the blank avatar.
 */
package com.garravel.spinthebottle.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.utils.CommonUtils;

/**
 * A photo full screen: a just-picked bitmap, or the image at a URL.
 */
public class FullImageFragment extends DialogFragment {
    /**
     * Set by the bitmap factory; null when the URL factory was used.
     */
    Bitmap bitmap;
    String imageUrl;

    public static FullImageFragment newInstance(Bitmap bitmap) {
        FullImageFragment fragment = new FullImageFragment();
        fragment.bitmap = bitmap;
        return fragment;
    }

    public static FullImageFragment newInstance(String imageUrl) {
        FullImageFragment fragment = new FullImageFragment();
        fragment.imageUrl = imageUrl;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_full_image, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView ivFullImage = (ImageView) view.findViewById(R.id.iv_full_image);
        // With no bitmap, a null or empty URL shows the blank avatar at once; otherwise the avatar
        // is the placeholder while the image loads.
        if (bitmap != null) {
            ivFullImage.setImageBitmap(bitmap);
        } else {
            CommonUtils.getInstance().loadImage(ivFullImage, imageUrl, R.drawable.img_blank_avatar);
        }
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss closes only this dialog and leaves the screen below as it was.
                dismiss();
            }
        });
    }
}
