/*
 * Runs the game table screen by drawing the table, bottle and kiss overlay from turn state shared
 * through helperUtils: the current table, players, spinner and target. SocketService broadcasts
 * socket events, which arrive while the fragment is started, are parsed as JSON and dispatched by
 * name in handleEvent; most of them end in updateTable redrawing from that shared state. A turn
 * runs in order: the spinner taps the bottle, requestSpinBottle asks the server, the bottle turns
 * to the target, spinFinished prepares the kiss view, the players accept or refuse, and a turn
 * result is shown for two seconds. isWaiting holds off redraws for that whole sequence, and REST
 * calls refresh the table, players and profile.
 */
package com.garravel.spinthebottle.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.activities.DashboardActivity;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.ListPlayersResponse;
import com.garravel.spinthebottle.api.responses.LoginResponse;
import com.garravel.spinthebottle.api.responses.TableJoinResponse;
import com.garravel.spinthebottle.api.responses.base.BaseResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;
import com.garravel.spinthebottle.models.SPKGift;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.services.SocketService;
import com.garravel.spinthebottle.views.BottleView;
import com.garravel.spinthebottle.views.KissView;
import com.garravel.spinthebottle.views.TableView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class GameFragment extends BaseFragment implements View.OnClickListener, BottleView.BottleViewDelegate,
        TableView.TableViewDelegate, KissView.KissViewDelegate, UserProfileFragment.UserProfileFragmentDelegate,
        GiftSendFragment.GiftSendFragmentDelegate, ChatFragment.ChatFragmentDelegate
{
    /**
     * Key for the sound toggle in localStorage. It is read each time a sound is about to play, so
     * a change applies from the next sound on.
     */
    private static final String GAME_SOUND_ENABLED = "GAME_SOUND_ENABLED";
    RelativeLayout layoutGameView;
    BottleView bottleView;
    TableView tableView;
    KissView kissView;
    TextView tvTableNumber;
    CheckBox btnSound;
    /**
     * While true, updateTable returns at once so a spin or kiss round is not redrawn halfway. It
     * is cleared on resume, on game stop, on a failed spin request, when the spinner or target
     * drops, and two seconds after a turn result.
     */
    boolean isWaiting; // if we are waiting for spinner to spin the bottle.
    ChatFragment chatFragment;
    /**
     * Holds only the latest sound; playCustomSound releases it before creating the next one, and
     * onStop releases it.
     */
    MediaPlayer mediaPlayer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperUtils.trackScreenName("Game Screen");

        // The delegate is set before the chat fragment is added, so its callbacks (didTapShowMore,
        // didTapProfile) reach this fragment.
        chatFragment = new ChatFragment();
        chatFragment.delegate = this;
        addFragment(R.id.chat_container, chatFragment);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutGameView = (RelativeLayout) view.findViewById(R.id.layout_game_view);
        tableView = (TableView) view.findViewById(R.id.table_view);
        tableView.setDelegate(this);

        // The bottle and kiss views are built in code and attached to the table view. The bottle
        // reports taps to onClick and reports the end of a spin to spinFinished through its
        // delegate.
        bottleView = new BottleView(getContext());
        bottleView.addToTable(tableView);
        bottleView.setOnClickListener(this);
        bottleView.delegate = this;

        kissView = new KissView(getContext());
        kissView.addToTable(tableView);
        // The kiss overlay stays hidden until a spin finishes and the table has prepared it.
        kissView.hide();
        kissView.setDelegate(this);

        tvTableNumber = (TextView) view.findViewById(R.id.tv_table_number);
        btnSound = (CheckBox) view.findViewById(R.id.btn_sound);
        view.findViewById(R.id.btn_menu).setOnClickListener(this);
        view.findViewById(R.id.btn_achievements).setOnClickListener(this);
        // The listener is registered before the initial setChecked below, so that call can only
        // write the stored value back unchanged; later taps persist the new state.
        btnSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                localStorage.put(GAME_SOUND_ENABLED, isChecked);
            }
        });
        // On first run no flag is stored, so sound defaults to on.
        if (!localStorage.isExist(GAME_SOUND_ENABLED)) {
            localStorage.put(GAME_SOUND_ENABLED, true);
        }
        btnSound.setChecked(localStorage.getFlagValue(GAME_SOUND_ENABLED));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so socket events sent while
        // the fragment is stopped are not handled here; onResume redraws from shared state
        // instead.
        baseActivity.registerReceiver(socketReceiver, new IntentFilter(SocketService.SOCKET_ACTION));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A round that was interrupted while the fragment was away will not complete here, so the
        // waiting flag and the overlay are reset. The redraw is queued on the table view's message
        // queue rather than run inline.
        isWaiting = false;
        kissView.hide();
        tableView.post(new Runnable() {
            @Override
            public void run() {
                updateTable();
            }
        });

        // With no table yet, the server is asked to seat the user at one.
        if (helperUtils.currentTable == null) {
            autoJoinTable();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        baseActivity.unregisterReceiver(socketReceiver);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_menu) {
            // The cast requires the host activity to be a DashboardActivity. Opening the menu also
            // refreshes the stored profile.
            DashboardActivity delegate = (DashboardActivity) baseActivity;
            delegate.toggleDrawer();
            loadMyProfile();
        } else if (v.getId() == R.id.btn_achievements) {
            onSelectAchievements(SPKUser.getSavedUser());
        } else if (v == bottleView) {
            // only if I am the "spinner".
            if (helperUtils.currentSpinner != null && helperUtils.currentSpinner.user_id.intValue() == SPKUser.getSavedUser().user_id.intValue()) {
                requestSpinBottle();
            }
        }
    }

    /**
     * Does nothing while a round is running. Otherwise it hands the shared player list to the
     * table view, labels the table, then picks the bottle state from who is seated and who spins.
     */
    public void updateTable() {
        if (isWaiting) return;
        // A null list is replaced with an empty one stored back in helperUtils, so the table view
        // and the gender count below always get a list.
        if (helperUtils.currentPlayers == null) {
            helperUtils.currentPlayers = new ArrayList<>();
        }
        tableView.currentPlayers = helperUtils.currentPlayers;
        tableView.updateView(helperUtils.currentSpinner);
        if (helperUtils.currentTable != null) {
            tvTableNumber.setVisibility(View.VISIBLE);
            // The label is the localized prefix followed by the table id.
            String tableNo = getResources().getString(R.string.Table_);
            tableNo += helperUtils.currentTable.table_id;
            tvTableNumber.setText(tableNo);
            int males = 0, females = 0;
            for (SPKUser user : helperUtils.currentPlayers) {
                if (user.isMale()) {
                    males ++;
                } else {
                    females++;
                }
            }
            // The bottle appears only with both genders present. For example, three males and no
            // females gives showWait; two males and one female sets up the table's bottle type and
            // shows the spin prompt only to the spinner.
            if (males > 0 && females > 0) {
                bottleView.setupBottle(helperUtils.currentTable.bottle_type);
                if (helperUtils.currentSpinner != null && helperUtils.currentSpinner.user_id.intValue() == SPKUser.getSavedUser().user_id.intValue()) {
                    bottleView.showNeedSpin();
                } else {
                    bottleView.showBottle();
                }
            } else {
                bottleView.showWait();
            }
        } else {
            tvTableNumber.setVisibility(View.INVISIBLE);
            bottleView.showChooseTable();
        }
    }

    private BroadcastReceiver socketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries the event name and its payload as JSON text in the extras
            // "event" and "data". A payload that does not parse as a JSON object is logged and the
            // event is dropped.
            String event = intent.getStringExtra("event");
            String data = intent.getStringExtra("data");
            try {
                JSONObject eventData = new JSONObject(data);
                handleEvent(event, eventData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void handleEvent(String event, JSONObject eventData) {
        switch (event) {
            case "TableUserJoinedEvent":
                updateTable();
                break;
            case "TableUserDroppedEvent":
            case "TableUserLeftEvent":
                // Leaving and being dropped are handled the same way: the user is removed from the
                // turn state.
                SPKUser user = SPKUser.optFromJson(eventData.optJSONObject("user"));
                dropAndUpdate(user);
                break;
            case "TableNewTurnEvent":
                updateTable();
                break;
            case "TableBottleSpinnedEvent":
                // The spin event uses the target already held in helperUtils, not anything from
                // eventData.
                spinBottleToTarget(helperUtils.currentTarget);
                break;
            case "TableTurnFinishedEvent":
                handleTurnResult(eventData.optJSONObject("turn_result"));
                break;
            case "TableBottleChangedEvent":
                updateTable();
                break;
            case "GiftSentEvent":
                JSONObject giftData = eventData.optJSONObject("user_gift");
                SPKUser fromUser = SPKUser.optFromJson(giftData.optJSONObject("from_user"));
                SPKUser toUser = SPKUser.optFromJson(giftData.optJSONObject("to_user"));
                SPKGift gift = SPKGift.optFromJSON(giftData);
                sendGift(gift, fromUser, toUser);
                break;
            case "TableGameStoppedEvent":
                // The flag is cleared before the redraw because updateTable is a no-op while
                // waiting.
                isWaiting = false;
                kissView.hide();
                updateTable();
                break;
            case "TableChatEvent":
                // Chat and private messages are forwarded to the chat fragment, and then a sound
                // is played.
                chatFragment.handleTableChatEvent(eventData);
                playCustomSound(SOUND_NEW_MESSAGE);
                break;
            case "PrivateMessageEvent":
                chatFragment.handlePrivateMessageEvent(eventData);
                playCustomSound(SOUND_NEW_MESSAGE);
                break;
            case "FriendEvent":
                handleFriendRequest(eventData);
                playCustomSound(SOUND_NOTIFICATION);
                break;
            case "InviteTableEvent":
                handleTableInvite(eventData);
                playCustomSound(SOUND_NOTIFICATION);
                break;
            case "AchievementEvent":
                loadMyProfile();
                break;
            case "UserUpdatedProfileEvent":
                // The table is redrawn with the cached players first, then again once the player
                // list has been reloaded from the server.
                updateTable();
                reloadPlayers();
                break;
            default:
                break;
        }
    }

    /**
     * Raw audio resource ids passed to playCustomSound.
     */
    private static final int SOUND_NEW_MESSAGE = R.raw.new_msg;
    private static final int SOUND_NOTIFICATION = R.raw.notification;
    private static final int SOUND_SPIN_BOTTLE = R.raw.wine_bottle_spin;
    private static final int SOUND_KISS_GIFT_1 = R.raw.kiss_1;
    private static final int SOUND_KISS_GIFT_2 = R.raw.kiss_2;
    private static final int SOUND_DRINK_GIFT_SENT = R.raw.after_drink_gift_sent;
    private static final int SOUND_OTHER_GIFT = R.raw.other_gifts;
    private static final int SOUND_DRINKS_GIFT = R.raw.for_all_drinks;
    private static final int SOUND_FROG_GIFT = R.raw.frog_gift;

    /**
     * Only one sound plays at a time. The previous player is released even when sound is off, so
     * any new event cuts off the current sound; a new player is created only if the stored flag is
     * set.
     */
    private void playCustomSound(int resId) {
        // release any current played sound.
        if (mediaPlayer != null) mediaPlayer.release();
        if (localStorage.getFlagValue(GAME_SOUND_ENABLED)) {
            mediaPlayer = MediaPlayer.create(getContext(), resId);
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.start();
        }
    }

    /**
     * If the user who left is the local user, the game is stopped and a new table is joined.
     * Otherwise the spinner or target is cleared if it was that user, and waiting is reset so the
     * following updateTable actually redraws.
     */
    private void dropAndUpdate(SPKUser player) {
        if (player.user_id.intValue() == SPKUser.getSavedUser().user_id.intValue()) {
            stopGame();
        } else {
            if (helperUtils.currentSpinner != null && helperUtils.currentSpinner.user_id.intValue() == player.user_id.intValue()) {
                helperUtils.currentSpinner = null;
                kissView.hide();
                isWaiting = false;
            }
            if (helperUtils.currentTarget != null && helperUtils.currentTarget.user_id.intValue() == player.user_id.intValue()) {
                helperUtils.currentTarget = null;
                kissView.hide();
                isWaiting = false;
            }
            updateTable();
        }
    }

    /**
     * The isWaiting guard ignores repeated taps while a request is pending. A spin animation runs
     * until the server answers.
     */
    private void requestSpinBottle() {
        if (isWaiting) return;
        isWaiting = true;
        bottleView.startSpinAnimation();

        Call<TableJoinResponse> call = APIClient.getAPIService().spinBottle(null);
        call.enqueue(new Callback<TableJoinResponse>() {
            @Override
            public void onResponse(Response<TableJoinResponse> response, Retrofit retrofit) {
                bottleView.removeSpinAnimation();
                // An empty error string means success. The returned target is stored in shared
                // state and the bottle turns toward it.
                if (response.body().error.length() == 0) {
                    helperUtils.currentTarget = response.body().result.table.target;
                    if (helperUtils.currentTarget != null) {
                        spinBottleToTarget(helperUtils.currentTarget);
                    }
                } else {
                    helperUtils.showMessage(R.string.Not_your_turn);
                    isWaiting = false;
                    updateTable();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                bottleView.removeSpinAnimation();
                helperUtils.showMessage(R.string.Not_your_turn);
                isWaiting = false;
                updateTable();
            }
        });
    }

    /**
     * Finds the target's seat in the table view's list and rotates the bottle by an equal share of
     * a full turn per seat. For example, with 6 players and the target at index 4, the offset is
     * 360/6 = 60 and the bottle turns to 240 degrees. If the target is not found, nothing spins
     * and no sound plays.
     */
    private void spinBottleToTarget(SPKUser target) {
        isWaiting = true;
        int targetIndex = -1;
        for (int i = 0; i < tableView.currentPlayers.size(); i ++) {
            SPKUser user = tableView.currentPlayers.get(i);
            if (user.user_id.intValue() == target.user_id.intValue()) {
                targetIndex = tableView.currentPlayers.indexOf(user);
                break;
            }
        }
        if (targetIndex != -1) {
            float offset = 360f / tableView.currentPlayers.size();
            float anglesToSpin = offset * targetIndex;
            bottleView.spinBottleTo(anglesToSpin);
            playCustomSound(SOUND_SPIN_BOTTLE);
        }
    }

    /**
     * Each side's answer is shown only when its key is present and not null. An accepted kiss is
     * also logged to chat, in the direction from the one who kissed to the other.
     */
    private void handleTurnResult(JSONObject turnResult) {
        SPKUser spinner = SPKUser.optFromJson(turnResult.optJSONObject("spinner"));
        SPKUser target = SPKUser.optFromJson(turnResult.optJSONObject("target"));
        if (!turnResult.isNull("spinner_kisses")) {
            if (turnResult.optBoolean("spinner_kisses")) {
                kissView.showSpinnerKiss(true);
                chatFragment.addKissActivity(spinner, target);
            } else {
                kissView.showSpinnerKiss(false);
            }
        }
        if (!turnResult.isNull("target_kisses")) {
            if (turnResult.optBoolean("target_kisses")) {
                chatFragment.addKissActivity(target, spinner);
                kissView.showTargetKiss(true);
            } else {
                kissView.showTargetKiss(false);
            }
        }
        // After 2000 ms the overlay is hidden, the round ends and the table redraws; any exception
        // from that redraw is logged rather than thrown.
        kissView.postDelayed(new Runnable() {
            @Override
            public void run() {
                kissView.hide();
                isWaiting = false;
                try {
                    updateTable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    /**
     * Redraws from the current state, then asks the server for a new table.
     */
    private void stopGame() {
        updateTable();
        autoJoinTable();
    }

    /**
     * On success the shared table and players are replaced and the table is redrawn. An error in
     * the body is silently ignored; a network failure shows its message.
     */
    private void autoJoinTable() {
        Call<TableJoinResponse> call = APIClient.getAPIService().autoJoinTable(null);
        call.enqueue(new Callback<TableJoinResponse>() {
            @Override
            public void onResponse(Response<TableJoinResponse> response, Retrofit retrofit) {
                if (response.body().error.length() == 0) {
                    helperUtils.currentTable = response.body().result.table;
                    helperUtils.currentPlayers = response.body().result.players;
                    updateTable();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                helperUtils.showMessage(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Only a "request" status (in any letter case) opens the friend request dialog; any other
     * status is ignored.
     */
    private void handleFriendRequest(JSONObject obj) {
        JSONObject request = obj.optJSONObject("friend");
        String status = request.optString("status");
        if (status != null && status.equalsIgnoreCase("request")) {
            // handle incoming friend request.
            SPKUser userInfo = SPKUser.optFromJson(request.optJSONObject("from_user"));
            FriendRequestFragment fragment = FriendRequestFragment.newInstance(userInfo);
            fragment.show(getChildFragmentManager(), "");
        }
    }

    private void handleTableInvite(JSONObject obj) {
        JSONObject table = obj.optJSONObject("table");
        if (table != null) {
            SPKUser owner = SPKUser.optFromJson(table.optJSONObject("owner"));
            // optInt yields 0 if the invite has no table_id, and optString yields an empty string
            // if secret_key is missing.
            Integer tableID = table.optInt("table_id");
            String secretKey = table.optString("secret_key");
            TableInviteFragment fragment = TableInviteFragment.newInstance(owner, tableID, secretKey);
            fragment.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Replaces the shared player list on success. Failures and error bodies leave the list
     * unchanged.
     */
    private void reloadPlayers() {
        Call<ListPlayersResponse> call = APIClient.getAPIService().listPlayers(null);
        call.enqueue(new Callback<ListPlayersResponse>() {
            @Override
            public void onResponse(Response<ListPlayersResponse> response, Retrofit retrofit) {
                if (response.body().error.length() == 0) {
                    helperUtils.currentPlayers = response.body().result.users;
                    updateTable();
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Called by the bottle view when a spin ends. The bottle is hidden so the table can place the
     * kiss view between the spinner and the target; if that throws, waiting is cleared so later
     * redraws are not blocked.
     */
    @Override
    public void spinFinished() {
        bottleView.hide();
        try {
            tableView.prepareKissView(helperUtils.currentSpinner, helperUtils.currentTarget);
        } catch (Exception e) {
            isWaiting = false;
        }
    }

    @Override
    public void onPreparedKissView() {
        // The spinner or target may have been cleared by a drop in the meantime, in which case
        // there is nothing to show.
        if (helperUtils.currentSpinner == null || helperUtils.currentTarget == null) return;
        kissView.startCounting();
        Integer myID = SPKUser.getSavedUser().user_id;
        // Only the spinner and the target are offered the kiss choice; everyone else gets the
        // spectator view.
        if (myID.intValue() == helperUtils.currentSpinner.user_id.intValue() || myID.intValue() == helperUtils.currentTarget.user_id.intValue()) {
            kissView.showWillYouKiss();
        } else {
            kissView.showWaitForOthers(); // show spectator view.
        }
    }

    @Override
    public void onProfileClicked(SPKUser user) {
        if (user.user_id.intValue() != SPKUser.getSavedUser().user_id.intValue()) {
            UserProfileFragment fragment = UserProfileFragment.newInstance(user);
            fragment.delegate = this;
            fragment.show(getChildFragmentManager(), "");
        } else {
            helperUtils.showMessage(R.string.Its_you_go_to_my_profile);
        }
    }

    @Override
    public void onGiftSent(SPKGift gift) {
        // Gift type 1 plays the after-drink sound when the local user sends such a gift.
        if (gift.type == 1) {
            playCustomSound(SOUND_DRINK_GIFT_SENT);
        }
    }

    /**
     * The overlay shows the local choice at once on whichever side matches the user. The choice is
     * sent as "1", and both the response and a failure are ignored, so the overlay is never rolled
     * back.
     */
    @Override
    public void onKissClicked() {
        kissView.showWaitForOthers();
        Integer myID = SPKUser.getSavedUser().user_id;
        // Any user who is not the spinner is treated as the target here.
        if (myID.intValue() == helperUtils.currentSpinner.user_id.intValue()) {
            kissView.showSpinnerKiss(true);
        } else {
            kissView.showTargetKiss(true);
        }
        Call<BaseResponse> call = APIClient.getAPIService().sendKiss(null, "1");
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Response<BaseResponse> response, Retrofit retrofit) {

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    @Override
    public void onRefuseClicked() {
        kissView.showWaitForOthers();
        Integer myID = SPKUser.getSavedUser().user_id;
        if (myID.intValue() == helperUtils.currentSpinner.user_id.intValue()) {
            kissView.showSpinnerKiss(false);
        } else {
            kissView.showTargetKiss(false);
        }
        // A refusal is sent as "0"; as with a kiss, the response is ignored.
        Call<BaseResponse> call = APIClient.getAPIService().sendKiss(null, "0");
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Response<BaseResponse> response, Retrofit retrofit) {

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    @Override
    public void onSelectSendGift(SPKUser user) {
        GiftSendFragment fragment = GiftSendFragment.newInstance(user);
        fragment.delegate = this;
        fragment.show(getChildFragmentManager(), "");
    }

    @Override
    public void onSelectAchievements(SPKUser user) {
        AchievementsFragment fragment = AchievementsFragment.newInstance(user);
        fragment.show(getChildFragmentManager(), "");
    }

    @Override
    public void didSentGiftToUser(SPKGift gift, SPKUser toUser) {
        sendGift(gift, SPKUser.getSavedUser(), toUser);
    }

    @Override
    public void showBuyHeartsPage() {
        baseActivity.addFragment(R.id.fragment_container, new BuyHeartsFragment(), true);
    }

    /**
     * Animates the gift across the table, logs it to chat, then picks a sound. Type 1 always plays
     * the drinks sound. Otherwise the English title chooses: Frog, Kiss, or the generic gift
     * sound.
     */
    private void sendGift(SPKGift gift, SPKUser fromUser, SPKUser toUser) {
        tableView.showGiftSendingAnimation(gift, fromUser, toUser);
        chatFragment.addGiftActivity(gift, fromUser, toUser);
        // play sound.
        if (gift.type == 1) {
            playCustomSound(SOUND_DRINKS_GIFT);
        } else {
            if (gift.title_en.equalsIgnoreCase("Frog")) {
                playCustomSound(SOUND_FROG_GIFT);
            } else if (gift.title_en.equalsIgnoreCase("Kiss")) {
                // The parity of the current time in milliseconds picks one of two kiss sounds: an
                // even value such as 1234 plays the first, an odd value plays the second.
                if (System.currentTimeMillis() % 2 == 0) {
                    playCustomSound(SOUND_KISS_GIFT_1);
                } else {
                    playCustomSound(SOUND_KISS_GIFT_2);
                }
            } else {
                playCustomSound(SOUND_OTHER_GIFT);
            }
        }
    }

    @Override
    public void didTapShowMore() {
        // isShown is true only when the table view and all its ancestors are visible, so each tap
        // flips the game layout between gone and visible.
        if (tableView.isShown()) {
            layoutGameView.setVisibility(View.GONE);
        } else {
            layoutGameView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void didTapProfile(SPKUser user) {
        onProfileClicked(user);
    }

    /**
     * Refreshes the stored profile of the signed-in user when the menu opens or an achievement
     * event arrives. Errors and failures are ignored.
     */
    private void loadMyProfile() {
        Call<LoginResponse> call = APIClient.getAPIService().getMyInfo(null);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                if (response.body().error.length() == 0) {
                    response.body().result.user.saveToStorage();
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }
}
