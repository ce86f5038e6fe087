/*
 * Lists three fixed heart packs in a ListView. Tapping a row runs a purchase through
 * BillingService and, when that returns true, asks the server to credit the pack. The server's
 * reply carries the new heart total, which replaces the saved user's count. The pack is then
 * flagged consumed both on the object and under its own preferences key. The close button goes
 * through the activity's back handling rather than removing the fragment directly.
 */
package com.garravel.spinthebottle.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.AddHeartsResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;
import com.garravel.spinthebottle.models.HeartsPack;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import billing.BillingService;
import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Heart packs for sale. A paid purchase is credited with add-hearts, then marked consumed.
 */
public class BuyHeartsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Built from the activity in onViewCreated, before the adapter is attached, so getView finds
     * it set.
     */
    LayoutInflater inflater;
    /**
     * Fixed order: a row's position in the list is its index here, which onItemClick relies on.
     */
    final List<HeartsPack> packs = Arrays.asList(
            new HeartsPack(10, 0.99f, "hearts_10"),
            new HeartsPack(50, 5, 3.99f, "hearts_50"),
            new HeartsPack(100, 20, 6.99f, "hearts_100"));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperUtils.trackScreenName("Buy Hearts Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_hearts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inflater = LayoutInflater.from(baseActivity);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new HeartsPackAdapter());
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            // Going through onBackPressed lets BaseFragment's backButtonPressed decide before the
            // back stack pops.
            baseActivity.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HeartsPack pack = packs.get(position);
        // A false result credits nothing and tells the user the pack was not paid.
        if (BillingService.purchase(pack.getProductId())) {
            addHearts(pack);
        } else {
            helperUtils.showMessage(R.string.Not_paid);
        }
    }

    private void addHearts(final HeartsPack pack) {
        baseActivity.showProgress();
        // The amount sent is count plus bonus, the same figure the row shows, together with the
        // product id.
        Call<AddHeartsResponse> call = APIClient.getAPIService().addHearts(null, pack.getCount() + pack.getBonus(), pack.getProductId());
        call.enqueue(new Callback<AddHeartsResponse>() {
            @Override
            public void onResponse(Response<AddHeartsResponse> response, Retrofit retrofit) {
                baseActivity.hideProgress();
                if (response.body().error.length() == 0) {
                    SPKUser user = SPKUser.getSavedUser();
                    // The server's total replaces the local count rather than being added to it,
                    // so the saved value matches the server even when it was stale.
                    user.hearts = response.body().result.hearts.hearts;
                    user.saveToStorage();
                    pack.setConsumed(true);
                    // The consumed mark is stored under the pack's own key, so it outlives this
                    // screen.
                    localStorage.put(pack.getPrefsKey(), true);
                } else {
                    helperUtils.showMessage(response.body().error);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                baseActivity.hideProgress();
                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    class HeartsPackAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return packs.size();
        }

        @Override
        public HeartsPack getItem(int position) {
            return packs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the list never changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled; both texts are set on every call, so a reused row never keeps
                // another pack's values.
                convertView = inflater.inflate(R.layout.layout_hearts_pack_item, parent, false);
            }
            HeartsPack pack = getItem(position);
            TextView tvHeartsCount = (TextView) convertView.findViewById(R.id.tv_hearts_count);
            TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            tvHeartsCount.setText(getString(R.string.Hearts_, pack.getCount() + pack.getBonus()));
            // Locale.US keeps a dot as the decimal separator on any device: a price of 0.99 shows
            // as $0.99.
            tvPrice.setText(String.format(Locale.US, "$%.2f", pack.getPrice()));
            return convertView;
        }
    }
}
