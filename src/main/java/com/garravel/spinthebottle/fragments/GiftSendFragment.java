/*
 * Shows a full-screen, frameless dialog in which the player picks a gift from a grid and sends it
 * to one recipient. When the view is created, the gift catalogue cached on the CommonUtils
 * singleton is used, or requested once if it is missing, and is bound through GiftsAdapter.
 * Tapping a cell stores the choice and previews its title and image. The send button dismisses the
 * dialog and compares the saved profile's hearts with the gift's cost; it then either calls the
 * send endpoint or asks the delegate to show the buy-hearts page. A successful send deducts the
 * cost locally, records the gift on the player and notifies the delegate.
 */
package com.garravel.spinthebottle.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.ListGiftsResponse;
import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.google.gson.Gson;

import java.util.Locale;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class GiftSendFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    GridView gridView;
    ImageView ivSelectedGiftImage;
    TextView tvSelectedGiftName;
    /**
     * Created in onViewCreated from the fragment's context and used by GiftsAdapter to inflate
     * grid cells.
     */
    LayoutInflater inflater;
    LinearLayout progressView;

    /**
     * Recipient of the gift, set by newInstance and restored from saved state in onCreate;
     * sendGiftToUser reads its user_id.
     */
    public SPKUser selectedUser;
    /**
     * Set by the creating fragment after newInstance and not saved, so a recreated dialog has none
     * and both delegate calls are skipped by their null checks.
     */
    public GiftSendFragmentDelegate delegate;

    /**
     * Null until a grid cell is tapped; while it is null the send button does nothing.
     */
    SPKGift selectedGift;

    /**
     * The recipient is stored in a plain field rather than in the arguments bundle; a recreated
     * dialog gets it back from its saved state.
     */
    public static GiftSendFragment newInstance(SPKUser user) {
        GiftSendFragment fragment = new GiftSendFragment();
        fragment.selectedUser = user;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.getInstance().trackScreenName("Gift Send Screen");
        // No frame plus the platform theme, together with onCreateDialog and onResume, lets the
        // dialog cover the screen with only its own layout.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        if (savedInstanceState != null) {
            // Rebuilds the recipient from the JSON string that onSaveInstanceState writes under
            // the same key.
            selectedUser = new Gson().fromJson(savedInstanceState.getString("selectedUser"), SPKUser.class);
        }
    }

    /** The system recreates this dialog with the default constructor: what newInstance set is saved. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedUser", new Gson().toJson(selectedUser));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_gift, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is attached, so it happens while the
        // dialog is built; the transparent background leaves only the inflated layout visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inflater = LayoutInflater.from(getContext());
        gridView = (GridView)view.findViewById(R.id.gridView);
        progressView = (LinearLayout)view.findViewById(R.id.layout_progress_view);
        tvSelectedGiftName = (TextView)view.findViewById(R.id.tv_selected_gift_name);
        ivSelectedGiftImage = (ImageView)view.findViewById(R.id.iv_selected_gift_image);

        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        gridView.setOnItemClickListener(this);

        // A cached list is shown at once and only a missing one triggers a request; the adapter is
        // attached only after the list is non-null, which getCount relies on.
        if (CommonUtils.getInstance().gifts != null) {
            gridView.setAdapter(new GiftsAdapter());
        } else {
            getAllGifts();
        }
    }

    private void getAllGifts() {
        progressView.setVisibility(View.VISIBLE);
        // The device's language code, for example en, is sent with the listing request.
        String language = Locale.getDefault().getLanguage();
        Call<ListGiftsResponse> call = APIClient.getAPIService().listGifts(null, language);
        call.enqueue(new Callback<ListGiftsResponse>() {
            @Override
            public void onResponse(Response<ListGiftsResponse> response, Retrofit retrofit) {
                progressView.setVisibility(View.GONE);
                // The cache and adapter are set only when the list is non-null. Otherwise the grid
                // stays without an adapter and the server's error is shown.
                if (response.body().result != null && response.body().result.gifts != null) {
                    CommonUtils.getInstance().gifts = response.body().result.gifts;
                    gridView.setAdapter(new GiftsAdapter());
                } else {
                    CommonUtils.getInstance().showMessage(response.body().error);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                progressView.setVisibility(View.GONE);
                CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to fill the screen on every resume; getDialog is null when the
            // fragment is not shown as a dialog, hence the check.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            getDialog().dismiss();
        } else if (v.getId() == R.id.btn_send) {
            sendGiftToUser();
        }
    }

    private void sendGiftToUser() {
        // The dialog closes before the request goes out, so results reach the player through
        // showMessage or the delegate rather than through this dialog's views.
        if (selectedGift != null) {
            getDialog().dismiss();
            final SPKUser myProfile = SPKUser.getSavedUser();
            // Hearts are checked against the locally saved profile: with 20 hearts and a cost of
            // 15 the request is sent and success leaves 5, while with 10 hearts the buy-hearts
            // page is requested and nothing is sent.
            if (myProfile.hearts >= selectedGift.hearts_cost) {

                Call<BaseResponse> call = APIClient.getAPIService().sendGift(null, selectedGift.gift_id, selectedUser.user_id, "");
                call.enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Response<BaseResponse> response, Retrofit retrofit) {
                        // An empty error string means success; only then is the cost deducted and
                        // saved, the gift recorded on the player and the delegate told.
                        if (response.body().error.length() == 0) {
                            myProfile.hearts -= selectedGift.hearts_cost;
                            myProfile.saveToStorage();
                            CommonUtils.getInstance().addGiftToPlayer(selectedGift, selectedUser);
                            if (delegate != null) {
                                delegate.didSentGiftToUser(selectedGift, selectedUser);
                            }
                        } else {
                            CommonUtils.getInstance().showMessage(response.body().error);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        CommonUtils.getInstance().showMessage(t.getLocalizedMessage());
                    }
                });
            } else {
                if (delegate != null) {
                    delegate.showBuyHeartsPage();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same cached list the adapter reads, so the tapped cell and the
        // chosen gift match.
        selectedGift = CommonUtils.getInstance().gifts.get(position);
        tvSelectedGiftName.setText(selectedGift.title);
        CommonUtils.getInstance().loadImage(ivSelectedGiftImage, selectedGift.image, R.drawable.img_blank_cell);
    }

    /**
     * Reads the shared cached list on every call instead of keeping its own copy, and uses
     * positions as item ids.
     */
    private class GiftsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return CommonUtils.getInstance().gifts.size();
        }

        @Override
        public SPKGift getItem(int position) {
            return CommonUtils.getInstance().gifts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are reused, so every bound field below is set on each call to overwrite what a
            // recycled view still shows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_bottle_item, parent, false);
            }

            SPKGift gift = getItem(position);

            TextView tvItemName = (TextView)convertView.findViewById(R.id.tv_bottle_name);
            ImageView ivItemImage = (ImageView)convertView.findViewById(R.id.iv_bottle_image);
            TextView tvRequiredHearts = (TextView)convertView.findViewById(R.id.tv_required_hearts);

            tvItemName.setText(gift.title);
            CommonUtils.getInstance().loadImage(ivItemImage, gift.image, R.drawable.img_blank_cell);
            tvRequiredHearts.setText(String.valueOf(gift.hearts_cost));

            return convertView;
        }
    }

    /**
     * Implemented by the hosting screen: one method is called after a successful send, the other
     * when the saved profile has too few hearts for the chosen gift.
     */
    public interface GiftSendFragmentDelegate {
        void didSentGiftToUser(SPKGift gift, SPKUser toUser);
        void showBuyHeartsPage();
    }
}
