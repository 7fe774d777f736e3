/*
 * Shows the signed-in user's chat rooms in a list, opens a room when tapped, and lets the user
 * start a new chat with another participant from a floating button. onCreateView fills the adapter
 * at once from ChatManager.getRooms and then calls reloadRooms. reloadRooms asks
 * ChatManager.loadRooms for fresh data, and on success or a Volley error it swaps the adapter's
 * list for getRooms again and stops the spinner. Two local broadcasts, registered in onAttach and
 * removed in onDetach, trigger either a full reload or only a rebuild from stored rooms.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.ChatActivity;
import pl.elnobex.mkonferencja.adapter.ChatRoomAdapter;
import pl.elnobex.mkonferencja.chat.ChatManager;
import pl.elnobex.mkonferencja.chat.ChatRoom;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.dialog.ItemListDialog;
import pl.elnobex.mkonferencja.model.Participant;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.RequestCallback;
import pl.elnobex.mmlogin.credentials.User;

public class ChatRoomsFragment extends Fragment {

    private ListView roomList;
    private SwipeRefreshLayout refreshLayout;
    private ChatRoomAdapter roomAdapter;
    /**
     * Static, so one value is shared by every instance; onAttach sets it true and onDetach sets it
     * false, so other code can tell whether the list is currently attached.
     */
    public static boolean attached;

    public ChatRoomsFragment() {
        // Required empty public constructor
    }

    public static ChatRoomsFragment newInstance() {
        return new ChatRoomsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        roomList = (ListView) rootView.findViewById(R.id.listViewSpeakers);

        final AccountApi accountApi = new AccountApi(getActivity());
        User user = accountApi.getSavedUser();

        // Rooms ChatManager already holds are shown right away, so the list has content while the
        // reloadRooms request below is still running.
        ChatManager chatManager = new ChatManager(getContext(), user.id);
        ArrayList<ChatRoom> rooms = chatManager.getRooms();

        roomAdapter = new ChatRoomAdapter(rooms, getActivity());
        getActivity().getWindowManager().getDefaultDisplay().getSize(new Point());
        roomList.setAdapter(roomAdapter);

        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position maps straight onto the adapter's rooms; the footer added below is
                // not selectable, so clicks land only on room rows.
                ChatRoom chatRoom = roomAdapter.getRoom(i);

                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // An existing room is opened by "roomId"; the new-chat path below passes
                // "receiverId" and "name" instead.
                intent.putExtra("roomId", chatRoom.id);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
        });

        // Added with no data and isSelectable false, so it only adds blank space under the last
        // row and never fires the click listener.
        roomList.addFooterView(View.inflate(getActivity(), R.layout.footer_empty, null), null, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_speakers);
        refreshLayout.setColorSchemeColors(ConfigManager.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Swipe-to-refresh and the initial load share reloadRooms, and its callbacks turn
                // the spinner off again.
                reloadRooms();
            }
        });

        reloadRooms();

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fabNewChat);
        // A state set holding only 0 matches every view state, so the button uses the accent
        // colour in all states.
        fab.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{ConfigManager.colorAccent}
        ));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    User user = accountApi.getSavedUser();

                    // Only users with a public profile may start chats; anyone else gets a toast
                    // and no dialog opens.
                    if (!user.isPublic) {
                        Toast.makeText(getActivity(), getString(R.string.alert_user_public), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                    // The helper is closed right after the query, and the returned list is kept
                    // for the dialog and its click handler.
                    final ArrayList<Participant> participants = dbHelper.getOtherParticipants(user.id);
                    dbHelper.close();

                    final ItemListDialog alert = new ItemListDialog(participants, getString(R.string.alert_choose_participant));
                    alert.setItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Dialog rows are in the same order as the participants list given to
                            // ItemListDialog, so index i picks the tapped participant.
                            Participant participant = participants.get(i);

                            Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                            chatIntent.putExtra("receiverId", participant.id);
                            // Uses "first last" when a first name is present, otherwise the
                            // nick. For example, an empty firstName shows the nick.
                            chatIntent.putExtra("name", AppUtils.isNullOrEmpty(participant.firstName) ? participant.nick : participant.firstName + " " + participant.lastName);
                            startActivity(chatIntent);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                            alert.dismiss();
                        }
                    });

                    alert.show(getActivity().getFragmentManager(), "Dialog");
                } catch (Exception e) {

                }
            }
        });

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppUtils.logError("onHiddenChanged");
    }

    /**
     * Does nothing when no user is saved. Otherwise it shows the spinner and starts
     * ChatManager.loadRooms. onJsonResult and onResult both re-read getRooms, so after a network
     * error the list still shows whatever ChatManager holds.
     */
    public void reloadRooms() {
        AccountApi accountApi = new AccountApi(getActivity());
        User user = accountApi.getSavedUser();

        if (user != null) {
            // Posting defers setRefreshing(true) until the view's message queue runs, which lets
            // the call made during onCreateView take effect after layout.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });

            // Final so the anonymous callback reads the rooms from the same manager that performed
            // the load.
            final ChatManager chatManager = new ChatManager(getContext(), user.id);
            chatManager.loadRooms(new RequestCallback<VolleyError>() {

                @Override
                public void onJsonResult(JSONObject json) {
                    roomAdapter.rooms = chatManager.getRooms();
                    roomAdapter.notifyDataSetChanged();

                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onCancel() {
                    // A cancelled load logs the user out through AccountApi.logout instead of
                    // updating the list, and the spinner is left as it is.
                    AccountApi accountApi = new AccountApi(getContext());
                    accountApi.logout(1);
                }

                @Override
                public void onResult(VolleyError result) {
                    roomAdapter.rooms = chatManager.getRooms();
                    roomAdapter.notifyDataSetChanged();

                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Runs a full network reload through reloadRooms whenever a "refresh-rooms" broadcast arrives.
     */
    private BroadcastReceiver refreshRoomsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadRooms();
        }
    };

    /**
     * Unlike refreshRoomsReceiver it makes no request and does not touch the spinner; it only
     * rebuilds the list from the rooms ChatManager already stores.
     */
    private BroadcastReceiver readReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AccountApi accountApi = new AccountApi(getActivity());
            User user = accountApi.getSavedUser();

            ChatManager chatManager = new ChatManager(getContext(), user.id);
            ArrayList<ChatRoom> rooms = chatManager.getRooms();

            roomAdapter.rooms = rooms;
            roomAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered here and unregistered in onDetach, so broadcasts are handled for the whole
        // time the fragment is attached; the action strings must match the ones used by the
        // senders.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshRoomsReceiver, new IntentFilter("refresh-rooms"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(readReceiver, new IntentFilter("refresh-read"));
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshRoomsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(readReceiver);
        attached = false;
    }

}
