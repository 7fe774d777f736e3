/*
 * Shows contacts in a RecyclerView: entries of type 1 get a card with name, title, photo, phone
 * and email, and any other type shows only its HTML description with tappable links. One click
 * listener is shared by every row. Each bind stores the position on the phone and email rows as a
 * string tag offset by 100 or 200, and the listener subtracts that offset to find the contact,
 * then launches a dial or mail view intent. Rows are recycled, so every bind first resets the
 * visibility it may change.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.model.Contact;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mkonferencja.view.CircleImageView;

public class ContactAdapter
        extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    /**
     * All holders share this listener, so it finds the row from the tag written in
     * onBindViewHolder rather than from a captured position. For position 3 the phone row carries
     * "103", which gives contacts.get(3).
     */
    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewTag = Integer.parseInt((String) v.getTag());
            Contact contact;
            Intent intent;

            // Taps on the phone row dial the contact; the rest open an email to them.
            if (v.getId() == R.id.llContactPhone) {
                // The view id, not the tag value, chooses this branch, so the 100 and 200 offsets
                // only need to be subtracted correctly.
                contact = contacts.get(viewTag - 100);
                intent = new Intent(Intent.ACTION_VIEW);
                final Uri callUri = Uri.parse("tel:" + contact.phone);
                intent.setData(callUri);
                // If no app can handle the intent, startActivity throws and the tap does nothing.
                try {
                    context.startActivity(intent);
                } catch (Exception err) {
                    // Ignore. Cannot find matching activity.
                }
            } else {
                // Only the email row reaches this branch; its tag, such as "203" for position 3,
                // minus 200 gives the index.
                contact = contacts.get(viewTag - 200);
                intent = new Intent(Intent.ACTION_VIEW);
                final Uri emailUri = Uri.parse("mailto:" + contact.email);
                intent.setData(emailUri);
                try {
                    context.startActivity(intent);
                } catch (Exception err) {
                    // Ignore. Cannot find matching activity.
                }
            }
        }
    };

    /**
     * The list is held by reference, so changes made by the caller show up at the next bind.
     */
    public ArrayList<Contact> contacts;
    private Context context;

    public ContactAdapter(ArrayList<Contact> contacts, Context context) {
        this.contacts = contacts;
        this.context = context;
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView nameView;
        public TextView phoneView;
        public TextView emailView;
        public TextView descriptionView;
        public CircleImageView photoView;
        public LinearLayout phoneLayout;
        public LinearLayout emailLayout;
        public LinearLayout contactLayout;

        /**
         * Tints both action icons with the configured accent colour and attaches the adapter's
         * shared listener to the phone and email rows, once per holder.
         */
        public ContactViewHolder(View itemView, OnClickListener itemClickListener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textViewContactTitle);
            nameView = (TextView) itemView.findViewById(R.id.textViewContactName);
            phoneView = (TextView) itemView.findViewById(R.id.txtContactPhone);
            emailView = (TextView) itemView.findViewById(R.id.txtContactEmail);
            descriptionView = (TextView) itemView.findViewById(R.id.textViewContactDescription);
            photoView = (CircleImageView) itemView.findViewById(R.id.imageViewContactPhoto);
            phoneLayout = (LinearLayout) itemView.findViewById(R.id.llContactPhone);
            emailLayout = (LinearLayout) itemView.findViewById(R.id.llContactEmail);
            contactLayout = (LinearLayout) itemView.findViewById(R.id.contactLinear);
            ImageView phoneIcon = (ImageView) itemView.findViewById(R.id.imageViewContactIcon1);
            ImageView emailIcon = (ImageView) itemView.findViewById(R.id.imageViewContactIcon2);

            phoneIcon.setColorFilter(ConfigManager.colorAccent, PorterDuff.Mode.SRC_ATOP);
            emailIcon.setColorFilter(ConfigManager.colorAccent, PorterDuff.Mode.SRC_ATOP);
            phoneLayout.setOnClickListener(itemClickListener);
            emailLayout.setOnClickListener(itemClickListener);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(itemView, itemClickListener);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        String text;
        // Both action rows and the description are made visible again first, because a recycled
        // holder may still be GONE from an earlier contact with no phone, email or description.
        holder.phoneLayout.setVisibility(View.VISIBLE);
        holder.emailLayout.setVisibility(View.VISIBLE);
        Contact contact = contacts.get(position);

        holder.descriptionView.setVisibility(View.VISIBLE);
        // Type 1 is the full contact card; any other value hides that block and keeps only the
        // description.
        if (contacts.get(position).type == 1) {
            holder.contactLayout.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(AppUtils.htmlToSpannable(contact.descriptionText));
            // An empty or null description hides the text view on contact cards; the other branch
            // leaves it visible even when empty.
            if (TextUtils.isEmpty(contact.descriptionText)) {
                holder.descriptionView.setVisibility(View.GONE);
            }
            holder.titleView.setText(contact.additionalDescription);
            holder.nameView.setText(contact.name);

            if (!AppUtils.isNullOrEmpty(contact.phone)) {
                text = contact.phone;
                holder.phoneView.setText(text);
            } else {
                holder.phoneLayout.setVisibility(View.GONE);
            }

            if (!AppUtils.isNullOrEmpty(contact.email)) {
                text = contact.email;
                holder.emailView.setText(text);
            } else {
                holder.emailLayout.setVisibility(View.GONE);
            }

            // The default avatar replaces whatever a recycled row showed before the contact's
            // photo is requested.
            holder.photoView.setImageResource(R.drawable.ic_no_avatar);

            // These tags must be rewritten on every bind, since the same holder moves between
            // positions and the click listener reads them.
            holder.phoneLayout.setTag("" + (100 + position));
            holder.emailLayout.setTag("" + (200 + position));

            // Photo.
            holder.photoView.setTag(contact.photo);
            // The callback does nothing when the bitmap arrives.
            ImageLoader.displayWithFlagAndListener(holder.photoView, contact.photo, false, new ImageLoader.ImageCallback() {
                @Override
                public void onBitmapReady(ImageView imageView, Bitmap img, boolean success) {
                }
            });
        } else {
            holder.contactLayout.setVisibility(View.GONE);
            holder.descriptionView.setText(AppUtils.htmlToSpannable(contact.descriptionText));
        }

        // LinkMovementMethod lets links in the spannable description respond to taps, in both
        // branches.
        holder.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        holder.descriptionView.setClickable(true);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }
}
