/*
 * Adapts participants to rows in the item_speaker layout, each with a display name, a subtitle and
 * a round avatar loaded by ImageLoader. Rows are recycled through a ParticipantViewHolder kept in
 * the view tag. Binding resets both texts and the avatar, since any row may come back from another
 * participant.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.model.Participant;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mkonferencja.view.CircleImageView;

public class ParticipantAdapter extends BaseAdapter {
  public ArrayList<Participant> items;

  public ParticipantAdapter(ArrayList<Participant> items, Context context) {
    this.items = items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Participant getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(int i, View view, ViewGroup parent) {
    ParticipantViewHolder vh;
    //init view
    if (view == null) {
      //inflate a new view and setup the view holder for future use
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      view = inflater.inflate(R.layout.item_speaker, parent, false);

      vh = new ParticipantViewHolder();
      vh.titleView = (TextView) view.findViewById(R.id.textViewSpeakerTitle);
      vh.textView = (TextView) view.findViewById(R.id.textViewSpeakerText);
      vh.avatarView = (CircleImageView) view.findViewById(R.id.imageViewSpeaker);
      view.setTag(vh);

    } else {
      //get our view holder from the convert view
      vh = (ParticipantViewHolder) view.getTag();
      // A recycled row first drops its old bitmap and tag, so the previous participant's avatar
      // does not linger.
      vh.avatarView.setImageBitmap(null);
      vh.avatarView.setTag("");
    }

    //bind
    Participant item = items.get(i);
    // The subtitle line shows the participant's title; without one it is left empty.
    if (!AppUtils.isNullOrEmpty(item.title)) {
      vh.textView.setText(item.title);
    } else {
      vh.textView.setText("");
    }
    // First and last name, or the nick when there is no first name.
    vh.titleView.setText(!AppUtils.isNullOrEmpty(item.firstName) ? item.firstName + " " + AppUtils.emptyIfNull(item.lastName) : item.nick);
    // The placeholder stays if the load fails, and the photo address is kept as the avatar's tag.
    vh.avatarView.setImageResource(R.drawable.ic_no_avatar);
    vh.avatarView.setTag(item.photo);
    // Only a non-empty photo makes the avatar visible. An empty one leaves its visibility as the
    // row last had it.
    if (!AppUtils.isNullOrEmpty(item.photo))
      vh.avatarView.setVisibility(View.VISIBLE);
    // On a failed load the callback puts the placeholder back. On success it does nothing more.
    ImageLoader.displayWithFlagAndListener(vh.avatarView, item.photo, false, new ImageLoader.ImageCallback() {
      @Override
      public void onBitmapReady(ImageView iv, Bitmap bitmap, boolean success) {
        if (iv != null)
          if (!success)
            iv.setImageResource(R.drawable.ic_no_avatar);
      }
    });

    return view;
  }

  static class ParticipantViewHolder {
    public TextView titleView;
    public TextView textView;
    public CircleImageView avatarView;
  }
}
