/*
 * Lists downloadable materials, each with a file-type icon, a size, and share and download buttons
 * whose actions are passed to a MaterialActionListener. Each bind puts the current Material on
 * both buttons' tags. The click handlers are created once per inflated row, so reading the tag
 * makes them act on the item now shown. The download button is hidden once MaterialDownloader
 * reports that the file for the material's URL exists on the device.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.MaterialDownloader;
import pl.elnobex.mkonferencja.model.Material;

public class MaterialAdapter
        extends BaseAdapter {

    public ArrayList<Material> materials;
    private MaterialActionListener listener;
    private Context context;

    /**
     * The host implements this; the adapter itself performs no sharing or downloading.
     */
    public interface MaterialActionListener {
        void onShare(Material material);
        void onDownload(Material material, View view);
    }

    static class MaterialViewHolder {
        public TextView nameView;
        public TextView sizeView;
        public ImageView iconView;
        public ImageButton downloadButton;
        public ImageView shareButton;
    }

    public MaterialAdapter(ArrayList<Material> materials, MaterialActionListener listener, Context context) {
        this.materials = materials;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getCount() {
        return materials.size();
    }

    public Material getMaterial(int position) {
        return materials.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMaterial(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        MaterialViewHolder viewHolder;
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_material, parent, false);
            viewHolder = new MaterialViewHolder();

            viewHolder.nameView = (TextView) v.findViewById(R.id.textViewFileName);
            viewHolder.sizeView = (TextView) v.findViewById(R.id.textViewFileSize);
            viewHolder.iconView = (ImageView) v.findViewById(R.id.imageViewFileIcon);
            viewHolder.downloadButton = (ImageButton) v.findViewById(R.id.imageButtonFileDownload);
            viewHolder.shareButton = (ImageButton) v.findViewById(R.id.imageButtonFileShare);

            // All three icons are tinted with the configured accent colour once per inflated row.
            viewHolder.iconView.setColorFilter(ConfigManager.colorAccent);
            viewHolder.downloadButton.setColorFilter(ConfigManager.colorAccent);
            viewHolder.shareButton.setColorFilter(ConfigManager.colorAccent);

            v.setTag(viewHolder);

            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShare((Material) v.getTag());
                }
            });

            viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button always passes a null view.
                    listener.onDownload((Material) v.getTag(), null);
                }
            });
        } else {
            viewHolder = (MaterialViewHolder) v.getTag();
        }

        Material material = materials.get(position);
        viewHolder.shareButton.setTag(material);
        viewHolder.downloadButton.setTag(material);

        // Visibility is reset before the check because a recycled row may have hidden the button
        // for an earlier file.
        viewHolder.downloadButton.setVisibility(View.VISIBLE);
        if (MaterialDownloader.materialFileExists(context, material.url)) {
            viewHolder.downloadButton.setVisibility(View.GONE);
        }

        viewHolder.nameView.setText(material.name);
        // A null or empty size shows as an empty string.
        viewHolder.sizeView.setText(TextUtils.isEmpty(material.size) ? "" : material.size);
        // The default icon is set first and each later check can replace it, so the last matching
        // test wins. The tests find the extension anywhere in the URL: "report.xlsx" contains
        // ".xls" and gets the spreadsheet icon, and "slides.ppsx" contains ".pps" and gets the
        // presentation icon.
        viewHolder.iconView.setImageResource(R.drawable.ic_file_default);
        if (material.url.contains(".pdf"))
            viewHolder.iconView.setImageResource(R.drawable.ic_file_pdf);
        if (material.url.contains(".doc") || material.url.contains(".docx"))
            viewHolder.iconView.setImageResource(R.drawable.ic_file_doc);
        if (material.url.contains(".ppt") || material.url.contains(".pptx") || material.url.contains(".pps") || material.url.contains(".ppsx"))
            viewHolder.iconView.setImageResource(R.drawable.ic_file_ppt);
        if (material.url.contains(".xls") || material.url.contains(".xlsx"))
            viewHolder.iconView.setImageResource(R.drawable.ic_file_xls);

        return v;
    }
}
