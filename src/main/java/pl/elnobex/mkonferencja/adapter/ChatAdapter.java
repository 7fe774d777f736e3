/*
 * Adapts a list of chat messages for a RecyclerView, splitting messages into the current user's
 * own and those from others by comparing createdBy with the user's id. Own messages show the
 * user's photo on the right in the user's colours. Other messages show the sender's avatar on the
 * left, their name and title, and a profile button. Sender profiles are read from the database
 * once per user id and kept in profileCache. The adapter is also the click listener for every
 * profile button: binding stores the message index in the button's tag, and onClick reads it back
 * to open that sender's profile.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.ProfileActivity;
import pl.elnobex.mkonferencja.chat.ChatMessage;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.model.Participant;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.credentials.User;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * The constructor wires the profile button to the listener passed in and makes links in the
     * message text respond to taps.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set to the index of the message most recently bound into this holder.
         */
        public int position;

        public LinearLayout itemLayout;
        public TextView messageText;
        public TextView dateText;
        public TextView nameText;
        public ImageView leftAvatar;
        public Button profileButton;
        public ImageView rightAvatar;

        public ChatViewHolder(View view, View.OnClickListener clickListener) {
            super(view);
            itemLayout = (LinearLayout) view.findViewById(R.id.linearLayoutItemChat);
            messageText = (TextView) view.findViewById(R.id.textViewChatMessage);
            dateText = (TextView) view.findViewById(R.id.textViewChatDate);
            nameText = (TextView) view.findViewById(R.id.textViewChatName);
            leftAvatar = (ImageView) view.findViewById(R.id.imageViewAvatarLeft);
            profileButton = (Button) view.findViewById(R.id.buttonProfile);
            profileButton.setOnClickListener(clickListener);
            rightAvatar = (ImageView) view.findViewById(R.id.imageViewAvatarRight);

            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            messageText.setClickable(true);

            nameText.setTextColor(ConfigManager.colorChatNameText);
        }

    }

    private AppCompatActivity activity;
    /**
     * Held by reference; getItemCount and binding read whatever it contains at that moment.
     */
    public ArrayList<ChatMessage> messages;
    private User currentUser;

    // Participants already read from the database, keyed by user id
    private SparseArray<Participant> profileCache = new SparseArray<>();

    public ChatAdapter(AppCompatActivity activity, ArrayList<ChatMessage> messages, User currentUser)
    {
        this.activity = activity;
        this.messages = messages;
        this.currentUser = currentUser;
    }

    /**
     * Reads the participant straight from the database rather than from profileCache. On API 21
     * and later it animates the left avatar, found through the button's parent, as a shared
     * element named "news"; on older versions it uses slide transitions instead.
     */
    @Override
    public void onClick(View view) {
        DatabaseHelper databaseHelper = new DatabaseHelper(activity);
        // The tag is the string form of the message index written in bindChatMessage; for example
        // "3" selects messages.get(3), whose createdBy is the user id to look up.
        Participant participant = databaseHelper.getParticipant(messages.get(Integer.parseInt((String)view.getTag())).createdBy);
        databaseHelper.close();

        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("object", participant);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                            ((View) view.getParent()).findViewById(R.id.imageViewAvatarLeft), "news");
            activity.startActivity(intent, options.toBundle());
        } else {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is ignored; every row uses the same layout.
        return createChatViewHolder(viewGroup, i);
    }

    public ChatViewHolder createChatViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat, viewGroup, false);

        return new ChatViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindChatMessage((ChatViewHolder)holder, i);
    }

    public void bindChatMessage(ChatViewHolder viewHolder, int i) {
        ChatMessage message = messages.get(i);
        viewHolder.position = i;

        viewHolder.messageText.setText(AppUtils.htmlToSpannable(message.message));
        viewHolder.dateText.setText(DateFormats.formatTimestampZoned(message.timestamp, DateFormats.fullDateTime, false));

        // Every optional part is hidden first so that a recycled holder keeps nothing from the
        // message it showed before; each branch below turns its own parts back on.
        viewHolder.profileButton.setVisibility(View.GONE);
        viewHolder.leftAvatar.setVisibility(View.GONE);
        viewHolder.rightAvatar.setVisibility(View.GONE);
        viewHolder.nameText.setVisibility(View.GONE);

        if (message.createdBy == currentUser.id) {
            viewHolder.rightAvatar.setVisibility(View.VISIBLE);
            // Tints the existing bubble background; SRC_ATOP recolours only the pixels the
            // drawable already draws, so its shape stays the same.
            viewHolder.itemLayout.getBackground().setColorFilter(ConfigManager.colorChatUserBg, PorterDuff.Mode.SRC_ATOP);
            viewHolder.messageText.setTextColor(ConfigManager.colorChatUserText);
            viewHolder.messageText.setLinkTextColor(ConfigManager.colorChatUserTextDate);
            viewHolder.dateText.setTextColor(ConfigManager.colorChatUserTextDate);

            loadAvatar(viewHolder.rightAvatar, currentUser.photo);
        } else {
            viewHolder.leftAvatar.setVisibility(View.VISIBLE);
            viewHolder.profileButton.setVisibility(View.VISIBLE);
            // Stored as a string and parsed back by onClick to find the message.
            viewHolder.profileButton.setTag("" + i);

            viewHolder.itemLayout.getBackground().setColorFilter(ConfigManager.colorChatInterlocutorBg, PorterDuff.Mode.SRC_ATOP);
            viewHolder.messageText.setTextColor(ConfigManager.colorChatInterlocutorText);
            viewHolder.messageText.setLinkTextColor(ConfigManager.colorChatInterlocutorText);
            viewHolder.dateText.setTextColor(ConfigManager.colorChatInterlocutorTextDate);

            // On a cache miss the participant is read from the database once and stored under its
            // user id, so later messages from the same sender skip the query.
            Participant participant = profileCache.get(message.createdBy);

            if (participant == null) {
                DatabaseHelper databaseHelper = new DatabaseHelper(activity);
                participant = databaseHelper.getParticipant(message.createdBy);
                databaseHelper.close();
                profileCache.append(message.createdBy, participant);
            }

            loadAvatar(viewHolder.leftAvatar, participant.photo);

            viewHolder.nameText.setVisibility(View.VISIBLE);

            // Uses "first last" unless the first name is null or empty, in which case the nick is
            // used alone.
            String result = participant.firstName + " " + participant.lastName;
            if (AppUtils.isNullOrEmpty(participant.firstName))
                result = participant.nick;
            String company = "";
            if (!AppUtils.isNullOrEmpty(participant.title)) {
                // A title, when present, goes on its own line below the name.
                company = "\n" + participant.title;
            }
            SpannableString styledString = new SpannableString(result + company);
            // The span covers only the title part. For example, a 10-character name and "\nCEO" (4
            // characters) give 14 characters, so the span runs from 10 to 14. With no title, the
            // start equals the end and nothing is shrunk.
            styledString.setSpan(new RelativeSizeSpan(0.9f), styledString.length() - company.length(), styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.nameText.setText(styledString);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Shows the placeholder at once and tags the view with the URL before the load starts. The
     * callback puts the placeholder back if the image could not be loaded.
     */
    private void loadAvatar(ImageView avatarView, String avatarUrl)
    {
        avatarView.setImageResource(R.drawable.ic_no_avatar);
        avatarView.setTag(avatarUrl);

        if (!AppUtils.isNullOrEmpty(avatarUrl))
            avatarView.setVisibility(View.VISIBLE);

        ImageLoader.displayWithFlagAndListener(avatarView, avatarUrl, false,
                new ImageLoader.ImageCallback() {
                    @Override
                    public void onBitmapReady(ImageView imageView, Bitmap bitmap, boolean imageLoaded) {
                        if (imageView != null && imageLoaded == false)
                            imageView.setImageResource(R.drawable.ic_no_avatar);
                    }
                });
    }
}
