/*
 * Builds the rows of a drawer menu from a list of Tab entries and colours them from ConfigManager.
 * The four create methods build state-based backgrounds, text colours and icon tints, which are
 * applied once when a row is inflated; binding later sets only the label, the icon and the row
 * size. Recycled rows are found again through a MenuViewHolder stored as the view's tag. Disabled
 * tabs stay in the list but are squeezed to a hidden 1px row, so positions keep matching the items
 * list.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.model.Tab;

public class MenuAdapter extends BaseAdapter {
  private ArrayList<Tab> items;

  public MenuAdapter(ArrayList<Tab> items) {
    this.items = items;
  }

  /**
   * Highlight strip shown while the row is pressed, selected or activated. The empty state spec
   * matches every state, so it has to be added last or it would win over the others.
   */
  private StateListDrawable createLineDrawable() {
    StateListDrawable sld = new StateListDrawable();
    sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(ConfigManager.colorDrawerLine));
    sld.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(ConfigManager.colorDrawerLine));
    sld.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(ConfigManager.colorDrawerLine));
    sld.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
    return sld;
  }

  /**
   * Same state order as the line drawable, applied to the whole row background. Each call makes a
   * fresh drawable, so every row gets its own instance.
   */
  private StateListDrawable createItemBackground() {
    StateListDrawable sld = new StateListDrawable();
    sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(ConfigManager.colorDrawerItemSelected));
    sld.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(ConfigManager.colorDrawerItemSelected));
    sld.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(ConfigManager.colorDrawerItemSelected));
    sld.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
    return sld;
  }

  /**
   * Each state array pairs by index with the colours array. The first three states use the
   * selected text colour, and the empty set, placed last, is the fallback.
   */
  private ColorStateList createTextColors() {
    int[][] states = new int[][] {
        new int[] { android.R.attr.state_pressed},
        new int[] { android.R.attr.state_selected},
        new int[] { android.R.attr.state_activated},
        new int[] { }
    };

    int[] colors = new int[] {
        ConfigManager.colorDrawerTextSelected,
        ConfigManager.colorDrawerTextSelected,
        ConfigManager.colorDrawerTextSelected,
        ConfigManager.colorDrawerText
    };

    return new ColorStateList(states, colors);
  }

  /**
   * Icon tints are built the same way as the text colours and are applied only on Lollipop and
   * later.
   */
  private ColorStateList createIconTints() {
    int[][] states = new int[][] {
        new int[] { android.R.attr.state_pressed},
        new int[] { android.R.attr.state_selected},
        new int[] { android.R.attr.state_activated},
        new int[] { }
    };

    int[] colors = new int[] {
        ConfigManager.colorDrawerIconSelected,
        ConfigManager.colorDrawerIconSelected,
        ConfigManager.colorDrawerIconSelected,
        ConfigManager.colorDrawerIcon
    };

    return new ColorStateList(states, colors);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Tab getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(int i, View view, ViewGroup parent) {
    MenuViewHolder vh;
    //init view
    if (view == null) {
      //inflate a new view and setup the view holder for future use
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      view = inflater.inflate(R.layout.item_menu, parent, false);

      //setup styling
      view.setBackground(createItemBackground());
      // This styling depends only on ConfigManager, not on the tab, so it is done here once and
      // kept when the row is recycled.
      View line = view.findViewById(R.id.frameBgLine);
      line.setBackground(createLineDrawable());
      View bottomLine = view.findViewById(R.id.frameBottomLine);
      bottomLine.setBackgroundColor(ConfigManager.colorDrawerDivider);

      vh = new MenuViewHolder();
      vh.rowView = view;
      vh.titleView = (TextView) view.findViewById(R.id.textViewMenuTitle);
      vh.titleView.setTextColor(createTextColors());
      vh.iconView = (AppCompatImageView) view.findViewById(R.id.imageView);
      // setImageTintList needs Lollipop. Older systems get one fixed colour filter, so icons there
      // do not change colour with state.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        vh.iconView.setImageTintList(createIconTints());
      } else {
        vh.iconView.setColorFilter(ConfigManager.colorDrawerIcon);
      }

      view.setTag(vh);

    } else {
      //get our view holder from the convert view
      vh = (MenuViewHolder) view.getTag();
    }

    //bind
    Tab item = getItem(i);
    vh.titleView.setText(item.label);
    vh.iconView.setImageResource(item.iconRes);

    // Both branches set layout params and alpha, because a recycled row may have been collapsed
    // for a disabled tab before.
    if (item.enabled) {
      vh.rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
      vh.rowView.setAlpha(1.0f);
    } else {
      //disabled entries collapse to an invisible 1px row
      vh.rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
      vh.rowView.setAlpha(0);
    }
    return view;
  }

  static class MenuViewHolder {
    public View rowView;
    public TextView titleView;
    public AppCompatImageView iconView;
  }
}
