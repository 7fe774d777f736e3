/*
 * Lists the general conference materials and lets the user open, download or share each one.
 * onCreateView fills the adapter from the local database, then loadMaterials fetches materials
 * through ConferenceDataLoader and rereads the database when the loader calls back. The fragment
 * is also the adapter's MaterialActionListener. A row tap and the download action both go to
 * openMaterial, which checks the storage permission and the login rule. It then either opens a
 * local copy or downloads the file behind a progress dialog, while the share action sends the
 * material's URL as text.
 */
package pl.elnobex.mkonferencja.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.adapter.MaterialAdapter;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.config.MaterialDownloader;
import pl.elnobex.mkonferencja.model.Material;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;

public class MaterialsFragment extends Fragment implements MaterialAdapter.MaterialActionListener
{
    private ListView lv;
    private TextView emptyView;
    private MaterialAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    public MaterialsFragment() {
    }

    public static MaterialsFragment newInstance() {
        return new MaterialsFragment();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_materials, container, false);

        lv = (ListView) rootView.findViewById(R.id.listViewMaterials);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_materials);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        final ArrayList<Material> materials = db.getGeneralMaterials();
        db.close();

        // Only the empty case changes visibility here, and a non-empty first read leaves the text
        // as inflated.
        if(materials.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }

        // The adapter gets this fragment as its listener, so its row actions call onDownload and
        // onShare below.
        adapter = new MaterialAdapter(materials, this, getContext());
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // No header is added to this list, so the position is the index into the
                    // adapter's list. An out-of-range index, or any failure while opening, is
                    // swallowed.
                    Material m = adapter.materials.get(position);
                    openMaterial(m);
                }catch(Exception e){}
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_materials);
        // The spinner colour comes from the static ConfigManager.colorAccent rather than from a
        // colour resource.
        refreshLayout.setColorSchemeColors(ConfigManager.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMaterials();
            }
        });
        loadMaterials();

        return rootView;
    }

    /**
     * Turns the spinner on, starts the fetch and rereads the database when it reports back. The
     * response object itself is not used.
     */
    private void loadMaterials()
    {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        ConferenceDataLoader dataLoader = new ConferenceDataLoader(getActivity());
        dataLoader.fetchMaterials(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                // Unlike the other lists, there is no delay. The database is read as soon as
                // fetchMaterials reports back.
                DatabaseHelper db = new DatabaseHelper(getActivity());
                try {
                    ArrayList<Material> loadedMaterials = db.getGeneralMaterials();
                    db.close();

                    if (loadedMaterials.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        // GONE takes the empty text out of the layout when there are materials.
                        emptyView.setVisibility(View.GONE);
                    }
                    adapter.materials = loadedMaterials;
                    adapter.notifyDataSetChanged();
                } catch (Exception e) { }

                // This call sits outside the try, so the spinner stops even when the reread fails.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The clicked view is not used, so the download action behaves exactly like tapping the row.
     */
    @Override
    public void onDownload(Material material, View view)
    {
        openMaterial(material);
    }

    @Override
    public void onShare(Material material)
    {
        // Only the material's URL is shared as plain text, not the file itself.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, material.url);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
    }

    private void openMaterial(final Material material)
    {
        // Without write permission the permission is requested with code 1 and this call ends
        // without opening anything. The user has to trigger the action again after granting it.
        if (!AppUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            AccountApi accountApi = new AccountApi(getContext());
            // A material with onlyLogged equal to 1 needs a logged-in account. Any other value
            // opens for everyone.
            if(material.onlyLogged == 1 && !accountApi.isLoggedIn()){
                Toast.makeText(getContext(), getString(R.string.alert_material_logged), Toast.LENGTH_LONG).show();
            }else{
                // A file already stored for this URL is opened directly, and nothing is
                // downloaded.
                if(MaterialDownloader.materialFileExists(getContext(), material.url)){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    // The MIME type comes from the URL's extension. Example: a URL ending in
                    // agenda.pdf gives pdf and then application/pdf. An unknown extension gives a
                    // null type.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(material.url);
                    String mime = myMime.getMimeTypeFromExtension(ext);
                    intent.setDataAndType(Uri.fromFile(MaterialDownloader.getMaterialFile(getContext(), material.url)), mime);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // When no installed app handles the file, a toast is shown instead of letting
                    // the exception escape.
                    try{
                        startActivity(intent);
                    }catch (android.content.ActivityNotFoundException ex) { Toast.makeText(getContext(), getString(R.string.no_file_handler), Toast.LENGTH_LONG).show(); }
                }else {
                    // The downloader works on a list, so the single material is wrapped in a
                    // one-item list.
                    final ArrayList<Material> list = new ArrayList<>();
                    list.add(material);
                    final MaterialDownloader downloader = new MaterialDownloader(getContext());

                    final ProgressDialog progress = new ProgressDialog(getContext());
                    progress.setTitle(material.name);
                    // Back and outside taps can't close the dialog. Only the cancel button closes
                    // it, and that button also calls cancelDownload.
                    progress.setCancelable(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The bar runs from 0 to 100, the scale on which onProgress values are shown.
                    progress.setMax(100);
                    progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            downloader.cancelDownload();
                        }
                    });
                    progress.show();

                    downloader.startDownload(new MaterialDownloader.DownloadListener() {
                        @Override
                        public void onProgress(int progressValue, String currentMaterialTitle) {
                            progress.setProgress(progressValue);
                            // The title set at the start is replaced by whatever name the
                            // downloader reports.
                            progress.setTitle(currentMaterialTitle);
                        }

                        @Override
                        public void onFinished(boolean success) {
                            // The dialog closes whether the download succeeded or not.
                            progress.dismiss();
                            // This runs after both successful and failed downloads, and redraws
                            // the rows either way.
                            adapter.notifyDataSetChanged();
                        }
                    }, list);
                }
            }
        }
    }
}
