package pl.elnobex.mkonferencja.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.model.Speaker;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mkonferencja.view.CircleImageView;

public class SpeakerAdapter extends BaseAdapter {
  public ArrayList<Speaker> items;

  public SpeakerAdapter(ArrayList<Speaker> items, Context context) {
    this.items = items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Speaker getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(int i, View view, ViewGroup parent) {
    SpeakerViewHolder vh;
    //init view
    if (view == null) {
      //inflate a new view and setup the view holder for future use
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      // ParticipantAdapter uses the same row layout, so both rely on the same view ids.
      view = inflater.inflate(R.layout.item_speaker, parent, false);

      vh = new SpeakerViewHolder();
      vh.titleView = (TextView) view.findViewById(R.id.textViewSpeakerTitle);
      vh.textView = (TextView) view.findViewById(R.id.textViewSpeakerText);
      vh.avatarView = (CircleImageView) view.findViewById(R.id.imageViewSpeaker);
      view.setTag(vh);

    } else {
      //get our view holder from the convert view
      vh = (SpeakerViewHolder) view.getTag();
    }

    //bind
    Speaker item = items.get(i);
    // A null or empty name or title is shown as an empty string, so a recycled row never keeps
    // old text.
    vh.titleView.setText(!AppUtils.isNullOrEmpty(item.name) ? item.name : "");
    vh.textView.setText(!AppUtils.isNullOrEmpty(item.title) ? item.title : "");
    // The placeholder is set before loading so a recycled row does not show the previous
    // speaker's photo meanwhile.
    vh.avatarView.setImageResource(R.drawable.ic_no_avatar);
    ImageLoader.displayWithFlag(vh.avatarView, item.photo, false);

    return view;
  }

  static class SpeakerViewHolder {
    public TextView titleView;
    public TextView textView;
    public CircleImageView avatarView;
  }
}
