/*
 * Lets the user pick a game table from a server-fetched list, join a random public one, or create
 * a new one. listTables fills mTables and sets the adapter only for a non-empty list, so before
 * that no row can be tapped and random join does nothing. Tapping a row joins at once for a public
 * table or asks for a secret key otherwise. Joining and creating both hand the reply to
 * exitWithResponse. On a result it replaces helperUtils.currentTable and currentPlayers and closes
 * the screen.
 */
package com.garravel.spinthebottle.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.TableJoinResponse;
import com.garravel.spinthebottle.api.responses.TableListResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;
import com.garravel.spinthebottle.models.SPKTable;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class ChangeTableFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	ListView listView;
	LayoutInflater inflater;

	/**
	 * Null until listTables gets a reply; read by the adapter, joinRandomTable and onItemClick.
	 */
	ArrayList<SPKTable> mTables;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helperUtils.trackScreenName("Change Table Screen");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_change_table, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);

		view.findViewById(R.id.btn_close).setOnClickListener(this);
		view.findViewById(R.id.btn_scroll_up).setOnClickListener(this);
		view.findViewById(R.id.btn_scroll_down).setOnClickListener(this);
		view.findViewById(R.id.btn_join_random).setOnClickListener(this);
		view.findViewById(R.id.btn_create_table).setOnClickListener(this);

		inflater = LayoutInflater.from(baseActivity);
		// Called after the inflater is set, because the adapter created in the reply inflates rows
		// with it.
		listTables();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_close) {
			baseActivity.onBackPressed();
		}
		else if (v.getId() == R.id.btn_join_random) {
			joinRandomTable();
		}
		else if (v.getId() == R.id.btn_create_table) {
			promptTableCreateDialog();
		}
		else if (v.getId() == R.id.btn_scroll_up) {
			// Moves up one row from the first visible one: first visible 3 scrolls to 2, and at
			// row 0 nothing happens.
			int pos = listView.getFirstVisiblePosition();
			if (pos > 0) {
				listView.smoothScrollToPosition(pos - 1);
			}
		}
		else if (v.getId() == R.id.btn_scroll_down) {
			int pos = listView.getLastVisiblePosition();
			// Moves down one row past the last visible one: with 10 rows, last visible 7 scrolls
			// to 8, while last visible 9 does nothing.
			if (pos < listView.getCount() - 1) {
				listView.smoothScrollToPosition(pos + 1);
			}
		}

	}

	private void listTables() {

		Call<TableListResponse> call = APIClient.getAPIService().listTables(null);
		baseActivity.showProgress();
		call.enqueue(new Callback<TableListResponse>() {
			@Override
			public void onResponse(Response<TableListResponse> response, Retrofit retrofit) {

				baseActivity.hideProgress();
				// An error answer has no result: its error is shown instead.
				if (response.body().result == null) {
					helperUtils.showMessage(response.body().error);
					return;
				}
				mTables = response.body().result.tables;
				// For a null or empty list no adapter is set, so the list shows nothing and has no
				// rows to tap.
				if (mTables != null && mTables.size() > 0) {
					listView.setAdapter(new TableListAdapter());
				}

			}

			@Override
			public void onFailure(Throwable t) {
				baseActivity.hideProgress();
				helperUtils.showMessage(t.getLocalizedMessage());
			}
		});

	}

	private class TableListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTables.size();
		}

		@Override
		public SPKTable getItem(int position) {
			return mTables.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_table_list_item, parent, false);
			}

			SPKTable table = getItem(position);
			TextView tvTableName = (TextView) convertView.findViewById(R.id.tv_table_name);
			TextView tvPlayersCount = (TextView) convertView.findViewById(R.id.tv_players_count);
			ImageView ivLockIcon = (ImageView) convertView.findViewById(R.id.iv_lock_icon);

			// The row's name column shows the numeric table id.
			tvTableName.setText(String.valueOf(table.table_id));
			tvPlayersCount.setText(String.valueOf(table.users_count));
			// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned whether or
			// not they are locked.
			ivLockIcon.setVisibility(table.isPublic() ? View.INVISIBLE : View.VISIBLE);

			return convertView;
		}
	}

	private void joinRandomTable() {

		if (mTables != null && mTables.size() > 0) {
			ArrayList<SPKTable> availableTables = new ArrayList<>();
			for (SPKTable table : mTables) {
				// Only public tables qualify, minus the current one. The ids are compared as int
				// values, not as object references.
				if (table.isPublic()) {
					if (helperUtils.currentTable == null) {
						availableTables.add(table);
					}
					else {
						if (helperUtils.currentTable.table_id.intValue() != table.table_id.intValue()) {
							availableTables.add(table);
						}
					}
				}
			}
			if (availableTables.size() > 0) {
				// The clock picks the table: with 3 candidates and a millisecond time of 1000,
				// 1000 % 3 = 1 picks the second.
				int index = (int) (System.currentTimeMillis() % availableTables.size());
				// No key is passed because every candidate is public.
				joinTable(availableTables.get(index), null);
			}
		}

	}

	private void joinTable(SPKTable table, String secretKey) {

		baseActivity.showProgress();
		// secretKey is null for public tables and the typed key for locked ones.
		Call<TableJoinResponse> call = APIClient.getAPIService().joinTable(null, table.table_id, secretKey);
		call.enqueue(new Callback<TableJoinResponse>() {
			@Override
			public void onResponse(Response<TableJoinResponse> response, Retrofit retrofit) {

				baseActivity.hideProgress();
				exitWithResponse(response.body());

			}

			@Override
			public void onFailure(Throwable t) {
				baseActivity.hideProgress();
				helperUtils.showMessage(t.getLocalizedMessage());
			}
		});

	}

	private void exitWithResponse(TableJoinResponse response) {

		// Current table and players are replaced, and the screen closes, only when a result is
		// present. Otherwise the screen stays open with the server's error.
		if (response.result != null) {
			// Table and players are replaced together, so the shared state describes the same
			// table.
			helperUtils.currentTable = response.result.table;
			helperUtils.currentPlayers = response.result.players;
			baseActivity.onBackPressed();
		} else {
			helperUtils.showMessage(response.error);
		}


	}

	private void promptTableCreateDialog() {

		// The dialog's single text field becomes the new table's secret key.
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		final EditText input = new EditText(baseActivity);

		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		builder.setPositiveButton(R.string.Create_Table, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty text is accepted here, unlike the join dialog, and gives a public table.
				createTable(input.getText().toString());
			}
		}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();

	}

	private void createTable(String secretKey) {

		String type;
		// More than four characters makes the table private: "abcde" (5) is private, while "abcd"
		// and "" are public. The key is sent in both cases.
		if (secretKey.length() > 4) {
			type = "private";
		}
		else {
			type = "public";
		}

		baseActivity.showProgress();
		// Each created table gets the fixed name "bot_table" and the type chosen above.
		Call<TableJoinResponse> call = APIClient.getAPIService().createTable(null, "bot_table", type, secretKey);
		call.enqueue(new Callback<TableJoinResponse>() {
			@Override
			public void onResponse(Response<TableJoinResponse> response, Retrofit retrofit) {

				baseActivity.hideProgress();
				exitWithResponse(response.body());

			}

			@Override
			public void onFailure(Throwable t) {
				baseActivity.hideProgress();
				helperUtils.showMessage(t.getLocalizedMessage());
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		final SPKTable table = mTables.get(position);
		// Tapping the table the user is already at does nothing.
		if (helperUtils.currentTable != null && helperUtils.currentTable.table_id.intValue() == table.table_id.intValue()) {
			return;
		}

		if (!table.isPublic()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
			final EditText input = new EditText(baseActivity);

			input.setInputType(InputType.TYPE_CLASS_TEXT);
			builder.setView(input);

			builder.setPositiveButton(R.string.Join, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String secretKey = input.getText().toString();
					// An empty key sends no request; the dialog just closes.
					if (secretKey.length() > 0) {
						joinTable(table, secretKey);
					}
				}
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();

		}
		else {
			// Public tables are joined at once with no key.
			joinTable(table, null);
		}

	}
}
