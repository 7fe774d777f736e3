/*
 * Lists chat rooms grouped under section headers, with the three labels read from resources and
 * the accent colour captured once in the constructor. Rooms of type 1 get an accent-tinted circle
 * showing the first letter of their name; every other room gets an avatar loaded asynchronously. A
 * header appears on every type-1 row, and on other rows only at the first row or where the type
 * differs from the previous row, so the list should be ordered by type for each group to have one
 * header. Each row also shows the time of the last message and a message-count badge.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.chat.ChatRoom;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mkonferencja.view.CircleImageView;

public class ChatRoomAdapter extends BaseAdapter {

    private String lastMessageLabel;
    private String generalChannelLabel;
    private String privateChannelLabel;
    /**
     * Captured at construction, so a later change to ConfigManager.colorAccent does not reach the
     * room circles.
     */
    private int accentColor;

    public ArrayList<ChatRoom> rooms;

    public ChatRoomAdapter(ArrayList<ChatRoom> rooms, Context context) {
        this.rooms = rooms;
        lastMessageLabel = context.getString(R.string.last_message);
        generalChannelLabel = context.getString(R.string.general_channel);
        privateChannelLabel = context.getString(R.string.private_channel);
        accentColor = ConfigManager.colorAccent;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int i) {
        return getRoom(i);
    }

    public ChatRoom getRoom(int i) {
        return rooms.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ChatRoomViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_room, viewGroup, false);

            holder = new ChatRoomViewHolder();
            holder.roomHeader = (LinearLayout) view.findViewById(R.id.roomHeader);
            holder.headerName = (TextView) view.findViewById(R.id.headerName);
            holder.roomNameText = (TextView) view.findViewById(R.id.textViewRoomName);
            holder.roomDateText = (TextView) view.findViewById(R.id.textViewRoomDate);
            holder.roomLetterText = (TextView) view.findViewById(R.id.textViewRoomLetter);
            holder.roomCountText = (TextView) view.findViewById(R.id.textViewRoomCount);
            holder.roomImage = (CircleImageView) view.findViewById(R.id.imageViewRoomImage);

            holder.roomCountText.getBackground().setColorFilter(ConfigManager.colorAccent, PorterDuff.Mode.SRC_ATOP);

            view.setTag(holder);
        } else {
            holder = (ChatRoomViewHolder) view.getTag();
            // Clear the previous image
            holder.roomImage.setImageBitmap(null);
            // Resetting the tag detaches the reused view from the avatar URL of the room it showed
            // before.
            holder.roomImage.setTag("");
        }

        ChatRoom room = rooms.get(i);
        ChatRoom previousRoom = null;

        // The first row has no previous room, so previousRoom stays null there.
        if (i > 0 && i < rooms.size())
            previousRoom = rooms.get(i - 1);

        // Both elements start hidden on every bind and are shown again only by the branches below.
        holder.roomHeader.setVisibility(View.GONE);
        holder.roomLetterText.setVisibility(View.GONE);

        if (room.type == 1) {
            holder.roomHeader.setVisibility(View.VISIBLE);
            holder.headerName.setText(generalChannelLabel);
            holder.roomImage.setImageResource(R.drawable.shape_circle);
            holder.roomImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            holder.roomLetterText.setVisibility(View.VISIBLE);
            // Shows the first character of the name, or "O" when the name is empty.
            holder.roomLetterText.setText(room.name.length() > 0 ? "" + room.name.charAt(0) : "O");
        } else {
            holder.headerName.setText(privateChannelLabel);
            holder.roomImage.setImageResource(R.drawable.ic_no_avatar);
            holder.roomImage.clearColorFilter();
            holder.roomImage.setTag(room.avatar);

            ImageLoader.displayWithFlagAndListener(holder.roomImage, room.avatar, false, new ImageLoader.ImageCallback() {
                @Override
                public void onBitmapReady(ImageView imageView, Bitmap bitmap, boolean imageLoaded) {
                    if (imageView != null && imageLoaded == false)
                        imageView.setImageResource(R.drawable.ic_no_avatar);
                }
            });

        }

        // For room types 1, 2, 2, row 0 shows the general header, row 1 shows the private header
        // because 2 differs from 1, and row 2 shows none.
        if (i == 0 || (previousRoom != null && previousRoom.type != room.type)) {
            holder.roomHeader.setVisibility(View.VISIBLE);
        }

        holder.roomNameText.setText(room.name);

        // A timestamp of 0 or a room marked empty shows no last-message line.
        if (room.timestamp != 0 && !room.empty)
            holder.roomDateText.setText(lastMessageLabel + " " + DateFormats.formatTimestampZoned(room.timestamp, DateFormats.dateTimeSeconds, false));
        else
            holder.roomDateText.setText("");

        holder.roomCountText.setText(room.messageCount + "");
        holder.roomCountText.setVisibility(View.VISIBLE);
        // A count of zero or less hides the badge entirely.
        if (room.messageCount <= 0)
            holder.roomCountText.setVisibility(View.GONE);

        return view;
    }

    static class ChatRoomViewHolder {
        public LinearLayout roomHeader;
        public TextView headerName;
        public TextView roomNameText;
        public TextView roomDateText;
        public TextView roomLetterText;
        public TextView roomCountText;

        public CircleImageView roomImage;
    }

}
