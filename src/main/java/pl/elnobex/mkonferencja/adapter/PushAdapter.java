/*
 * Shows push messages as a vertical timeline: each row has the message, an optional time, a dot,
 * and connecting lines above and below. getView picks which lines show and how large the margins
 * are from the row's position, so the first and last rows close the timeline. The two margin
 * LayoutParams are made once in the constructor and shared by every row.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.model.PushMessage;
import pl.elnobex.mkonferencja.util.AppUtils;

public class PushAdapter extends BaseAdapter {
  public ArrayList<PushMessage> items;
  private LinearLayout.LayoutParams spaceParams;
  private LinearLayout.LayoutParams halfSpaceParams;

  public PushAdapter(ArrayList<PushMessage> items, Context context) {
    this.items = items;
    // getDimension returns a float, and the cast drops any fraction of a pixel.
    halfSpaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.margin_half_standard));
    spaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.margin_standard));
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public PushMessage getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    // The notification's id doubles as its stable row id.
    return getItem(i).id;
  }

  @Override
  public View getView(int i, View view, ViewGroup parent) {
    PushViewHolder vh;
    //init view
    if (view == null) {
      //inflate a new view and setup the view holder for future use
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      view = inflater.inflate(R.layout.item_push, parent, false);

      vh = new PushViewHolder();
      vh.descView = (TextView) view.findViewById(R.id.textViewPushDesc);
      vh.timeView = (TextView) view.findViewById(R.id.textViewPushTime);
      // LinkMovementMethod makes links in the HTML message clickable.
      vh.descView.setMovementMethod(LinkMovementMethod.getInstance());
      vh.descView.setClickable(true);
      vh.topLineView = (FrameLayout) view.findViewById(R.id.lineTop);
      vh.bottomLineView = (FrameLayout) view.findViewById(R.id.lineBottom);
      vh.topMarginView = (FrameLayout) view.findViewById(R.id.marginTop);
      vh.bottomMarginView = (FrameLayout) view.findViewById(R.id.marginBottom);

      ImageView ivDot = (ImageView) view.findViewById(R.id.imageViewDot);
      // The dot is tinted once at inflation with the accent colour, since it does not depend on
      // the message.
      ivDot.setColorFilter(ConfigManager.colorAccent, PorterDuff.Mode.SRC_ATOP);

      view.setTag(vh);

    } else {
      //get our view holder from the convert view
      vh = (PushViewHolder) view.getTag();
    }

    //bind
    vh.topLineView.setVisibility(View.INVISIBLE);
    // Both lines start hidden, and each position branch below sets them again.
    vh.bottomLineView.setVisibility(View.INVISIBLE);
    PushMessage item = getItem(i);
    StringBuilder sb = new StringBuilder();
    // When present, the title is wrapped in bold and followed by a line break before the message,
    // and the combined text is parsed as HTML. For example, title "A" and message "B" become
    // "<b>A</b><br>B".
    if (!TextUtils.isEmpty(item.title))
      sb.append("<b>").append(item.title).append("</b><br>");
    sb.append(item.message);
    vh.descView.setText(AppUtils.htmlToSpannable(sb.toString()));
    // A non-zero publishAt is formatted as a timestamp. Zero hides the time line.
    if (item.publishAt != 0) {
      vh.timeView.setText(DateFormats.formatTimestamp(item.publishAt, DateFormats.dateTimeMinutes));
      vh.timeView.setVisibility(View.VISIBLE);
    } else {
      vh.timeView.setVisibility(View.GONE);
    }

    int length = getCount();

    // With three rows: row 0 has no top line, a bottom line, a full top margin and a half bottom
    // margin. Row 1 has both lines and half margins. Row 2 has a top line, no bottom line, a half
    // top margin and a full bottom margin.
    if (i == 0) {
      vh.topLineView.setVisibility(View.INVISIBLE);
      vh.bottomLineView.setVisibility(View.VISIBLE);
      // A single row is both first and last, so neither line shows.
      if (length == 1) {
        vh.bottomLineView.setVisibility(View.INVISIBLE);
      }
      vh.topMarginView.setLayoutParams(spaceParams);
      vh.bottomMarginView.setLayoutParams(halfSpaceParams);
    } else if (i == length - 1) {
      vh.bottomLineView.setVisibility(View.INVISIBLE);
      vh.topLineView.setVisibility(View.VISIBLE);
      vh.topMarginView.setLayoutParams(halfSpaceParams);
      vh.bottomMarginView.setLayoutParams(spaceParams);
    } else {
      vh.topLineView.setVisibility(View.VISIBLE);
      vh.bottomLineView.setVisibility(View.VISIBLE);
      vh.topMarginView.setLayoutParams(halfSpaceParams);
      vh.bottomMarginView.setLayoutParams(halfSpaceParams);
    }

    return view;
  }

  static class PushViewHolder {
    public TextView descView;
    public TextView timeView;
    public FrameLayout topLineView;
    public FrameLayout bottomLineView;
    public FrameLayout topMarginView;
    public FrameLayout bottomMarginView;
  }
}
