/*
 * Lays out partner groups as a list in which each group is either a text header or a horizontal
 * row of partner logos. Rows are never recycled: every getView call inflates or builds a new view.
 * Image heights come from dimension resources read once in the constructor. A tap on a logo goes
 * to the shared click listener, with the partner stored as the view's tag.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.model.PartnerGroup;
import pl.elnobex.mkonferencja.util.AppUtils;

public class PartnerAdapter extends BaseAdapter {
  public ArrayList<PartnerGroup> items;
  /**
   * Pixel heights for rows holding one logo, two logos, or three and more.
   */
  private int imageHeight1, imageHeight2, imageHeight3;
  private int margin;
  private Context context;
  private View.OnClickListener clickListener;

  public PartnerAdapter(ArrayList<PartnerGroup> items, Context context, View.OnClickListener clickListener) {
    this.items = items;

    this.context = context;
    this.clickListener = clickListener;
    imageHeight1 = context.getResources().getDimensionPixelSize(R.dimen.partners_img_height_1);
    imageHeight2 = context.getResources().getDimensionPixelSize(R.dimen.partners_img_height_2);
    imageHeight3 = context.getResources().getDimensionPixelSize(R.dimen.partners_img_height_3);
    margin = context.getResources().getDimensionPixelSize(R.dimen.margin_standard);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public PartnerGroup getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  /**
   * Adds extra height to single-logo rows by priority: 2 adds 50dp, 3 adds 100dp, and any other
   * value adds nothing.
   */
  private int getExtraHeight(int position) {
    int result = 0;

    switch (position) {
      case 2:
        result = AppUtils.dpToPx(context, 50);
        break;
      case 3:
        result = AppUtils.dpToPx(context, 100);
    }

    return result;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    PartnerGroup section = getItem(position);
    View result;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // An expanded group is shown only as its name header, without logos.
    if (section.expanded) {
      TextView header;
      header = (TextView) inflater.inflate(R.layout.item_partner_header, parent, false);
      header.setText(section.name);
      result = header;
    } else {
      LinearLayout ll = new LinearLayout(parent.getContext());
      ll.setOrientation(LinearLayout.HORIZONTAL);
      // The weight sum equals the group size, and each logo has weight 1 with zero width, so logos
      // share the row equally. A null slot leaves its share empty: size 3 with one null partner
      // gives two logos, each a third of the row wide.
      ll.setWeightSum(section.size);

      int imageHeight;
      switch (section.size) {
        // For example, size 1 with priority 3 gives imageHeight1 plus dpToPx(100). Any size above
        // 2 uses imageHeight3.
        case 1:
          imageHeight = imageHeight1;
          imageHeight += getExtraHeight(section.priority);
          break;
        case 2:
          imageHeight = imageHeight2;
          break;
        default:
          imageHeight = imageHeight3;
      }
      LinearLayout.LayoutParams params;

      for (int i = 0; i < section.partners.length; i++) {
        if (section.partners[i] != null) {
          ImageView imageView;
          imageView = (ImageView) inflater.inflate(R.layout.item_partner_image, parent, false);
          params = new LinearLayout.LayoutParams(0, imageHeight, 1);
          params.gravity = Gravity.CENTER;
          imageView.setLayoutParams(params);
          imageView.setPadding(margin, margin, margin, margin);
          // The partner rides on the view as its tag, so the click listener can tell which logo
          // was tapped.
          imageView.setTag(section.partners[i]);
          imageView.setOnClickListener(clickListener);

          ImageLoader.displayWithFlagAndListener(imageView, section.partners[i].photo, false, new ImageLoader.ImageCallback() {
            @Override
            public void onBitmapReady(ImageView iv, Bitmap bitmap, boolean success) {

            }
          });

          ll.addView(imageView);
        }
      }

      result = ll;
    }

    return result;
  }
}
