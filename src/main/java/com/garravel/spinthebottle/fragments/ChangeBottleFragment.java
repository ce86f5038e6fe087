/*
 * Shows a grid of bottles built from two parallel resource arrays, where each bottle's type is its
 * index, and pre-selects the bottle of the shared current table. Tapping a cell selects a bottle
 * and shows it in the header views. The change button sends the selected type to the server only
 * when a different bottle is chosen and the saved user has hearts. With zero hearts it opens the
 * buy-hearts screen instead. On success the shared current table is replaced, one heart is taken
 * from the saved user and stored, and the screen closes.
 */
package com.garravel.spinthebottle.fragments;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.TableJoinResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;
import com.garravel.spinthebottle.models.SPKUser;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class ChangeBottleFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	LayoutInflater inflater;

	/**
	 * Built in onViewCreated before the adapter is set, so the adapter and onItemClick can index
	 * it by grid position.
	 */
	ArrayList<SPKBottle> bottles;

	TextView tvSelectedBottleName;
	ImageView ivSelectedBottleImage;

	/**
	 * Stays null until a bottle matches the current table or the user taps one; changeBottle does
	 * nothing while it is null.
	 */
	SPKBottle selectedBottle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helperUtils.trackScreenName("Change Bottle Screen");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_change_bottle, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bottles = new ArrayList<>();
		String[] bottleNames = getResources().getStringArray(R.array.bottle_names);
		TypedArray images = getResources().obtainTypedArray(R.array.bottle_images);

		for (int i = 0; i < bottleNames.length; i++) {
			// The type is the array index, so the first name is type 0; getResourceId returns -1
			// when the entry is not a resource. The loop is bounded by the names array, so the
			// images array must have at least as many entries.
			bottles.add(new SPKBottle(i, bottleNames[i], images.getResourceId(i, -1)));
		}

		// The TypedArray must be recycled once read; the resource ids have already been copied
		// into bottles.
		images.recycle();

		tvSelectedBottleName = (TextView) view.findViewById(R.id.tv_selected_bottle_name);
		ivSelectedBottleImage = (ImageView) view.findViewById(R.id.iv_selected_bottle_image);

		view.findViewById(R.id.btn_close).setOnClickListener(this);
		view.findViewById(R.id.btn_change).setOnClickListener(this);

		// Kept in a field because BottleAdapter.getView inflates cells with it.
		inflater = LayoutInflater.from(baseActivity);
		GridView gridView = (GridView) view.findViewById(R.id.gridView);
		gridView.setAdapter(new BottleAdapter());
		gridView.setOnItemClickListener(this);

		// With no current table, or no matching type, nothing is selected and the header views
		// keep their layout defaults.
		for (SPKBottle bottle : bottles) {
			if (helperUtils.currentTable != null && helperUtils.currentTable.bottle_type == bottle.bottleType) {
				selectedBottle = bottle;
				showSelectedBottle();
				break;
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Grid position equals the list index because the adapter serves the same list in order.
		selectedBottle = bottles.get(position);
		showSelectedBottle();

	}

	private void showSelectedBottle() {

		// Needs selectedBottle to be non-null; both callers set it first.
		tvSelectedBottleName.setText(selectedBottle.bottleName);
		ivSelectedBottleImage.setImageResource(selectedBottle.bottleImage);

	}

	private class BottleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bottles.size();
		}

		@Override
		public SPKBottle getItem(int position) {
			return bottles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled cell is reused; its child views are looked up again on every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_bottle_item, parent, false);
			}

			SPKBottle bottle = getItem(position);
			TextView tvBottleName = (TextView) convertView.findViewById(R.id.tv_bottle_name);
			ImageView ivBottleImage = (ImageView) convertView.findViewById(R.id.iv_bottle_image);
			TextView tvRequiredHearts = (TextView) convertView.findViewById(R.id.tv_required_hearts);

			tvBottleName.setText(bottle.bottleName);
			ivBottleImage.setImageResource(bottle.bottleImage);
			// Each cell shows the fixed text "1", the same count that changeBottle takes from the
			// user on success.
			tvRequiredHearts.setText("1");

			return convertView;
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_close) {
			baseActivity.onBackPressed();
		}
		else if (v.getId() == R.id.btn_change) {
			changeBottle();
		}

	}

	private void changeBottle() {

		// No request when nothing is chosen, there is no table, or the table already uses this
		// bottle type.
		if (selectedBottle == null || helperUtils.currentTable == null) return;
		if (helperUtils.currentTable.bottle_type == selectedBottle.bottleType) {
			return;
		}

		final SPKUser myProfile = SPKUser.getSavedUser();
		// With zero hearts no request is sent; the buy-hearts screen is pushed instead.
		if (myProfile.hearts > 0) {
			baseActivity.showProgress();
			Call<TableJoinResponse> call = APIClient.getAPIService().changeBottle(null, selectedBottle.bottleType);
			call.enqueue(new Callback<TableJoinResponse>() {
				@Override
				public void onResponse(Response<TableJoinResponse> response, Retrofit retrofit) {

					baseActivity.hideProgress();
					// An empty error string means success. Otherwise the message is shown and the
					// screen stays open.
					if (response.body().error.length() == 0) {
						helperUtils.currentTable = response.body().result.table;
						// The heart is taken locally only after the server accepted the change,
						// then saved so the stored profile matches.
						myProfile.hearts = myProfile.hearts - 1;
						myProfile.saveToStorage();
						baseActivity.onBackPressed();
					}
					else {
						helperUtils.showMessage(response.body().error);
					}
				}

				@Override
				public void onFailure(Throwable t) {
					// Progress is hidden on failure too, so the spinner never stays up.
					baseActivity.hideProgress();
					helperUtils.showMessage(t.getLocalizedMessage());
				}
			});
		}
		else {
			baseActivity.addFragment(R.id.fragment_container, new BuyHeartsFragment(), true);
		}

	}

	/**
	 * Holds one bottle's index-based type, display name and drawable resource id.
	 */
	private class SPKBottle {
		public int bottleType;
		public String bottleName;
		public int bottleImage;

		public SPKBottle(int bottleType, String bottleName, int bottleImage) {
			this.bottleType = bottleType;
			this.bottleName = bottleName;
			this.bottleImage = bottleImage;
		}
	}
}
