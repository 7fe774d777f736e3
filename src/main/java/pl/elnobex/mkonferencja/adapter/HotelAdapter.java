package pl.elnobex.mkonferencja.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.model.Hotel;
import pl.elnobex.mkonferencja.util.AppUtils;

/**
 * Lists hotels with their address and an optional promotion.
 */
public class HotelAdapter
        extends BaseAdapter {

    public ArrayList<Hotel> hotels;

    public HotelAdapter(ArrayList<Hotel> hotels) {
        this.hotels = hotels;
    }

    @Override
    public int getCount() {
        return hotels.size();
    }

    public Hotel getHotel(int position) {
        return hotels.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getHotel(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        HotelViewHolder viewHolder;
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hotel, parent, false);
            viewHolder = new HotelViewHolder();

            viewHolder.nameView = (TextView) v.findViewById(R.id.txtHotelName);
            viewHolder.addressView = (TextView) v.findViewById(R.id.txtHotelAddress);
            viewHolder.promoLayout = (LinearLayout) v.findViewById(R.id.llHotelPromo);
            viewHolder.promoView = (TextView) v.findViewById(R.id.txtHotelPromo);
            viewHolder.arrowView = (ImageView) v.findViewById(R.id.imgArrow);

            // The arrow tint does not depend on the row, so it is set once when the view is
            // inflated.
            viewHolder.arrowView.setColorFilter(parent.getContext().getResources().getColor(R.color.text_grey));

            v.setTag(viewHolder);
        } else {
            viewHolder = (HotelViewHolder) v.getTag();
        }

        Hotel hotel = getHotel(position);
        viewHolder.nameView.setText(hotel.name);
        // The address is written when a place exists and cleared otherwise. For example, street
        // "Long", building "5", zip "00-001" and city "Town" give "Long 5, 00-001 Town"; local "2"
        // gives "Long 5/2, ...".
        if (hotel.address != null) {
            viewHolder.addressView.setText(hotel.address.addressLine());
        } else {
            viewHolder.addressView.setText("");
        }

        // A promotion row is shown only for a non-empty description. Otherwise it is hidden, so a
        // recycled row drops the previous hotel's promotion.
        if (!AppUtils.isNullOrEmpty(hotel.description)) {
            viewHolder.promoLayout.setVisibility(View.VISIBLE);
            viewHolder.promoView.setText(hotel.description);
        } else {
            viewHolder.promoLayout.setVisibility(View.GONE);
        }

        return v;
    }

    static class HotelViewHolder {
        public TextView nameView;
        public TextView addressView;
        public LinearLayout promoLayout;
        public TextView promoView;
        public ImageView arrowView;
    }
}
