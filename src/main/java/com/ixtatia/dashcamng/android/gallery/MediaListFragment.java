/*
 * Shows an expandable list of recorded videos or photos, loaded either as a JSON listing from the
 * camera over HTTP or from media already stored on the device. A Handler drives the flow: message
 * 2 starts a load, and each loader that succeeds posts message 3, which filters the raw list into
 * displayedFiles and builds a fresh adapter. Filtering depends on the category argument (1
 * driving, 2 parking, 3 photos, otherwise all) and on the blackBox flag, and camera listings drop
 * items already downloaded. Items are grouped by their first eight name characters, and a
 * pull-to-refresh keeps checked items by matching names against a snapshot taken before reloading.
 */
package com.ixtatia.dashcamng.android.gallery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.adapter.MediaListAdapter;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.model.FileInfo;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.util.DescendingNameComparator;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.MediaFileManager;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;
import com.ixtatia.dashcamng.android.view.PullToRefreshHeaderView;
import com.ixtatia.dashcamng.android.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaListFragment extends BaseFragment {
    private final String tag = MediaListFragment.class.getSimpleName();
    private ExpandableListView listView;
    private MediaListAdapter adapter;
    /**
     * Raw list from the current source, replaced or cleared on every load; displayedFiles is the
     * filtered subset that the adapter is built from.
     */
    private List<FileInfo> mediaFiles;
    private List<FileInfo> displayedFiles;
    private View progressView;
    private DaimlerTextView errorText;
    private PullToRefreshLayout refreshLayout;
    /**
     * Snapshot of the adapter's checked items taken when a pull-to-refresh starts; isChecked
     * compares reloaded items against it by name so their checks survive the reload.
     */
    private ArrayList<FileInfo> checkedFiles;
    /**
     * Category code read from the fragment arguments: 1, 2 and 3 map to the names in
     * getCategoryName, and any other value falls through to the full listing.
     */
    private int category = 0;
    private boolean refreshing = false;
    /**
     * True when the list comes from the camera over HTTP, false when it comes from files on the
     * device; initViews overwrites this from the arguments.
     */
    private boolean blackBox = true;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_media_list;
    }

    /**
     * The returned name is both the category sent in the camera's file-list request and the label
     * in log lines, so any id other than 1, 2 or 3 requests "ListAll".
     */
    private String getCategoryName(int id) {
        switch (id) {
            case 1:
                return "Driving";
            case 2:
                return "Parking";
            case 3:
                return "Image";
            default:
                return "ListAll";
        }
    }

    /**
     * Messages run on the looper of the thread that constructs the fragment. Returning false also
     * lets the Handler's own handleMessage run after this callback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logger.debugTagged(tag
                    , "handler : " + getCategoryName(category) + " // " + msg.what
                    , true);
            switch (msg.what) {
                // Message 2 starts a load from the source chosen by blackBox; each loader that
                // succeeds ends by posting message 3.
                case 2:
                    setLoading(true);
                    if (blackBox) {
                        Logger.debugTagged(tag, "blackBox : true", true);
                        loadFromServer();
                    } else {
                        Logger.debugTagged(tag, "blackBox : false", true);
                        loadLocalFiles();
                    }
                    break;

                // Message 3 marks a finished load. With no files the list is hidden and the empty
                // text shown; otherwise refreshList filters and setupAdapter replaces the adapter.
                case 3:
                    setLoading(false);
                    if (mediaFiles.isEmpty()) {
                        listView.setVisibility(View.GONE);
                        errorText.setText(getLocalizedString(R.string.empty_list));
                        errorText.setVisibility(View.VISIBLE);
                    } else {
                        Logger.debugTagged(tag
                                , "videoList : " + getCategoryName(category) + " // " + mediaFiles.size()
                                , true);
                        listView.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.GONE);
                        refreshList();
                        setupAdapter();
                    }
                    // A running pull-to-refresh header is closed only when this load was started
                    // by onRefresh, which is what sets refreshing.
                    if (refreshLayout != null && refreshing)
                        refreshLayout.finishRefresh();
                    refreshing = false;
                    break;
            }
            return false;
        }
    });


    private void loadLocalFiles() {
        displayedFiles.clear();
        mediaFiles.clear();
        MediaFileManager fileManager = new MediaFileManager();
        mediaFiles = fileManager.getAllMedia(context);
        // Category 3 lists photos and every other category lists videos; the list is sorted by
        // name, descending, before message 3 is posted.
        mediaFiles = category == 3 ? fileManager.queryPhotos(context) : fileManager.queryVideos(context);

        Collections.sort(mediaFiles, new DescendingNameComparator());

        handler.sendEmptyMessage(3);
    }

    /**
     * Names of media already on the device, used to hide camera items that were downloaded before.
     * For photos only photos are queried, otherwise all media.
     */
    private List<String> getFileNames() {
        List<String> downloadedFileNames = new ArrayList<>();

        MediaFileManager fileManager = new MediaFileManager();

        for (FileInfo fileInfo : category == 3 ? fileManager.queryPhotos(context) : fileManager.getAllMedia(context)) {

            downloadedFileNames.add(fileInfo.getName());
        }

        return downloadedFileNames;
    }

    /**
     * Asks the camera for the file list of the current category. The callbacks update the views
     * directly, and only the success path posts message 3.
     */
    private void loadFromServer() {
        dashCamClient.getFileList(getCategoryName(category), new HttpHelper.ResponseCallback() {
            @Override
            public void onError(String message) {
                Logger.errorTagged(tag
                        , message
                        , true);
                // On failure the spinner is hidden, any refresh header closed and the network
                // error text shown; no message 3 is posted, so the adapter is left as it was.
                setLoading(false);
                if (refreshLayout != null && refreshing)
                    refreshLayout.finishRefresh();
                refreshing = false;
                errorText.setText(getLocalizedString(R.string.txt_network_unstable));
                errorText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String response) {
                JSONArray data = null;
                try {
                    // mediaFiles is cleared before parsing, so an empty response yields an empty
                    // list and message 3 then shows the empty text.
                    mediaFiles.clear();
                    if (!TextUtils.isEmpty(response)) {
                        //Photo names: replace the degree sign with the ring-above modifier
                        if (category == 3) {
                            response = response.replaceAll("°", "˚");
                        }

                        data = new JSONArray(response);

                        // Every array element must be an object with "fileUrl" and "fileName", and
                        // video entries also need "recMode"; a missing key throws JSONException
                        // and goes to the catch block.
                        for (int i = 0; i < data.length(); i++) {
                            FileInfo fileInfo = new FileInfo();
                            JSONObject item = data.getJSONObject(i);
                            fileInfo.setUrl(item.getString("fileUrl"));
                            fileInfo.setName(item.getString("fileName"));
                            fileInfo.setFileType(category == 3 ? FileInfo.FileType.FILE_TYPE_PHOTO : FileInfo.FileType.FILE_TYPE_VIDEO);
                            if (category != 3)
                                fileInfo.setEventType(item.getString("recMode"));
                            mediaFiles.add(fileInfo);
                        }

                    }
                    errorText.setVisibility(View.GONE);
                    Logger.debugTagged(tag
                            , "data size : " + getCategoryName(category) + " // " + mediaFiles.size()
                            , true);
                    handler.sendEmptyMessage(3);
                } catch (JSONException e) {
                    // A malformed response is handled like a network error: spinner hidden,
                    // refresh header closed and the error text shown, with no message 3.
                    setLoading(false);
                    if (refreshLayout != null && refreshing)
                        refreshLayout.finishRefresh();
                    refreshing = false;
                    errorText.setText(getLocalizedString(R.string.txt_network_unstable));
                    errorText.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows the spinner at once, then posts message 2 so the load starts from the handler rather
     * than inside initViews.
     */
    private void requestList() {
        setLoading(true);
        Logger.debugTagged(tag, "getListVideo : " + category, true);
        handler.sendEmptyMessage(2);
    }


    /**
     * initViews calls this before requestList, because the loaders and refreshList read and clear
     * both lists.
     */
    private void initLists() {
        mediaFiles = new ArrayList<FileInfo>();
        displayedFiles = new LinkedList<>();
    }

    /**
     * A new adapter is built on every finished load and every group is expanded, so the list opens
     * fully unfolded.
     */
    private void setupAdapter() {
        adapter = createAdapter();
        listView.setAdapter(adapter);
        adapter.setSelectionListener(new MediaListAdapter.SelectionListener() {
            @Override
            public void onArrowClick(FileInfo fileInfo) {
                if (getParentFragment() != null && getParentFragment() instanceof GalleryFragment) {
                    // The position of the tapped file within the adapter's checked items is passed
                    // to the parent; indexOf gives -1 when that file is not checked.
                    int index = adapter.getCheckedItems().indexOf(fileInfo);
                    ((GalleryFragment) getParentFragment()).openRecording(index);
                }
                Logger.debugTagged(tag
                        , (getParentFragment() instanceof GalleryFragment) + " parent is GalleryFragment"
                        , true);
            }
        });
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Matches by name rather than by object, because a reload creates new FileInfo objects for the
     * same files. Returns false when no snapshot was taken.
     */
    private boolean isChecked(FileInfo fileInfo) {
        if (checkedFiles != null) {
            Logger.debugTagged(tag
                    , "checked list size : " + checkedFiles.size()
                    , true);
            for (FileInfo temp : checkedFiles
                    ) {
                Logger.debugTagged(tag
                        , fileInfo.getName() + " // " + temp.getName() + " -> " + (temp.getName().equals(fileInfo.getName()))
                        , true);
                if (temp.getName().equals(fileInfo.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The current checks are saved before reloading; getCheckedFiles gives an empty list
            // if no adapter exists yet.
            checkedFiles = getCheckedFiles();
            refreshing = true;
            handler.sendEmptyMessage(2);
        }

    };

    /**
     * During a pull-to-refresh a request to show loading is ignored, so the list stays visible
     * under the refresh header instead of swapping to the spinner.
     */
    private void setLoading(boolean loading) {
        if (refreshing && loading)
            return;
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        listView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds displayedFiles from mediaFiles for the current category, sets each item's checked
     * flag from the refresh snapshot, updates the empty text and notifies the old adapter if one
     * exists.
     */
    private void refreshList() {
        Logger.debugTagged(tag
                , "filelist : " + mediaFiles.size() + " category : " + getCategoryName(category)
                , true);
        displayedFiles.clear();

        //Black-box video lists are not filtered by driving/parking category
        switch (category == 3 || !blackBox ? category : 0) {
            // Driving filter: a name qualifies if it contains "D.", "E." or "EVENT.". Only local
            // videos reach this case, since camera videos are switched to 0.
            case 1:
                for (FileInfo temp : mediaFiles) {
                    if (temp.getName().contains("D.") || temp.getName().contains("E.") || temp.getName().contains("EVENT.")) {
                        temp.setChecked(isChecked(temp));
                        displayedFiles.add(temp);
                    }
                }
                break;

            // Parking filter: any name containing "_P" is kept.
            case 2:
                for (FileInfo temp : mediaFiles) {
                    if (temp.getName().contains("_P")) {
                        temp.setChecked(isChecked(temp));
                        displayedFiles.add(temp);
                    }
                }
                break;
            case 3:
                //Only photos named with F are listed; the matching R photo is linked to them
                for (FileInfo fileInfo : mediaFiles) {
                    fileInfo.setChecked(isChecked(fileInfo));
                    // replace swaps every F in the name, so for a name with one F in position the
                    // rear partner is the same name with R in that place.
                    if (fileInfo.getName().contains("F")) {
                        for (FileInfo rearPhoto : mediaFiles) {
                            if (rearPhoto.getName().equals(fileInfo.getName().replace("F", "R"))) {
                                // Camera photos get the rear image's URL built from the front URL
                                // ("F." becomes "R."); local photos take the rear file's label and
                                // URL instead.
                                if (blackBox) {
                                    fileInfo.setLocation(fileInfo.getUrl().replace("F.", "R."));
                                } else {
                                    fileInfo.setLocation(rearPhoto.getLabel());
                                    fileInfo.setFolder(rearPhoto.getUrl());
                                }
                            }
                        }
                        displayedFiles.add(fileInfo);
                    }
                }

                //If we are calling photos from dashcam, we don't want to show already downloaded ones.
                if (blackBox) {
                    // The first 16 name characters are compared, so a camera item is hidden when
                    // any downloaded file shares that prefix. Each name on both sides must be at
                    // least 16 characters long, or substring throws.
                    List<FileInfo> duplicates = new ArrayList<>();

                    List<String> downloadedFileNames = getFileNames();
                    for (String downloadedFileName : downloadedFileNames) {
                        for (FileInfo displayedFile : displayedFiles) {
                            if (displayedFile.getName().substring(0, 16).equals(downloadedFileName.substring(0, 16)))
                                duplicates.add(displayedFile);
                        }
                    }

                    displayedFiles.removeAll(duplicates);
                }

                break;
            default:
                // Camera videos are shown unfiltered apart from dropping already downloaded ones;
                // the checked flags are set after duplicates are removed.
                if (blackBox) {
                    Logger.debugTagged(tag
                            , "mediadatashowlist : " + getCategoryName(category)
                            , true);
                    displayedFiles.addAll(mediaFiles);

                    //If we are calling videos from dashcam, we don't want to show already downloaded ones.
                    List<FileInfo> duplicates = new ArrayList<>();
                    List<String> downloadedFileNames = getFileNames();
                    for (String downloadedFileName : downloadedFileNames) {
                        for (FileInfo displayedFile : displayedFiles) {
                            Logger.debug("check download list : " + displayedFile.getName().substring(0, 16) + " // " + downloadedFileName.substring(0, 16) + " = " + (displayedFile.getName().substring(0, 16).equals(downloadedFileName.substring(0, 16))));
                            if (displayedFile.getName().substring(0, 16).equals(downloadedFileName.substring(0, 16)))
                                duplicates.add(displayedFile);
                        }
                    }

                    displayedFiles.removeAll(duplicates);

                    for (FileInfo temp : displayedFiles
                            ) {
                        temp.setChecked(isChecked(temp));
                    }
                } else {
                    // Local videos of any other category are shown as they are, with only their
                    // checked flags restored.
                    for (FileInfo temp : mediaFiles
                            ) {
                        temp.setChecked(isChecked(temp));
                        displayedFiles.add(temp);
                    }
                }
        }

        if (displayedFiles.isEmpty()) {
            errorText.setText(getLocalizedString(R.string.empty_list));
            errorText.setVisibility(View.VISIBLE);
        } else
            errorText.setVisibility(View.GONE);


        if (adapter != null) {
            adapter.notifyDataSetChanged();
            Logger.debugTagged(tag
                    , "notifyDataSetChanged 2"
                    , true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debugIf("onPause", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debugIf("onResume", true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debugIf("onStop", true);
    }

    @Override
    protected void initActions() {
        // Pull-to-refresh is only enabled for camera listings; local lists cannot be refreshed by
        // pulling.
        refreshLayout.setEnabled(blackBox); //enable refresh layout
    }

    @Override
    protected void initValues() {
        refreshLayout.setOnRefreshListener(onRefreshListener);
        // The check handler always allows a refresh once the layout itself is enabled.
        refreshLayout.setRefreshCheckHandler(new PullToRefreshLayout.RefreshCheckHandler() {
            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
    }

    @Override
    protected void initViews() {
        // Without arguments the field defaults stay, category 0 and blackBox true; with arguments
        // a missing "FILE_TYPE_BB" key gives false.
        Bundle arguments = getArguments();
        if (arguments != null) {
            category = arguments.getInt("category", 0);
            blackBox = arguments.getBoolean("FILE_TYPE_BB", false);
        }

        listView = rootView.findViewById(R.id.exp_list_view_items);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });

        progressView = rootView.findViewById(R.id.progress);
        errorText = rootView.findViewById(R.id.text_error);

        refreshLayout = rootView.findViewById(R.id.swipe_refresh);
        refreshLayout.setCustomHeadview(new PullToRefreshHeaderView(getMainActivity()));

        initLists();
        requestList();
        getMainActivity().setBackButtonVisible(true);

    }

    /**
     * Sorts displayedFiles by name, descending, then walks it once, starting a new group whenever
     * the first eight characters change. Items with the same prefix end up next to each other
     * after the sort, so each prefix forms one group. For prefixes A, A, B the titles are [A, B],
     * A holds two items and B one.
     */
    public MediaListAdapter createAdapter() {
        List<String> dates = new ArrayList<>();
        List<FileInfo> items = new ArrayList<>();
        HashMap<String, List<FileInfo>> entries = new HashMap<>();
        Collections.sort(displayedFiles, new DescendingNameComparator());

        String date = "";
        for (FileInfo data : displayedFiles) {
            if (!date.equals(data.getName().substring(0, 8))) {
                if (!TextUtils.isEmpty(date)) {
                    entries.put(date, items);
                    items = new ArrayList<>();
                }
                date = data.getName().substring(0, 8);
                dates.add(date);
            }
            items.add(data);
        }
        // The last group is stored after the loop; on an empty list this stores an empty group
        // under the key "".
        entries.put(date, items);
        return new MediaListAdapter(getMainActivity(), dates, entries);
    }

    /**
     * Returns an empty list before the first adapter exists, so callers and onRefresh need no null
     * check.
     */
    public ArrayList<FileInfo> getCheckedFiles() {
        return adapter == null ? new ArrayList<FileInfo>() : adapter.getCheckedItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMainActivity().setBackButtonVisible(false);
    }

    /**
     * Removes displayed items whose names exactly match an entry in files, then regroups the rest
     * in place on the existing adapter without reloading from the source.
     */
    public void removeFiles(List<String> files) {
        Logger.debugTagged(tag,
                "silentRemove"
                , true);
        Iterator<FileInfo> fileInfoIterator = displayedFiles.iterator();
        while (fileInfoIterator.hasNext()) {
            FileInfo fileInfo = fileInfoIterator.next();
            for (String toRemove : files
                    ) {
                if (fileInfo.getName().equals(toRemove)) {
                    fileInfoIterator.remove();
                }
            }
        }

        // Same grouping as createAdapter: descending sort, then a new group each time the
        // eight-character prefix changes.
        List<String> dates = new ArrayList<>();
        List<FileInfo> items = new ArrayList<>();
        HashMap<String, List<FileInfo>> entries = new HashMap<>();

        Collections.sort(displayedFiles, new DescendingNameComparator());

        String date = "";
        for (FileInfo data : displayedFiles) {
            if (!date.equals(data.getName().substring(0, 8))) {
                if (!TextUtils.isEmpty(date)) {
                    entries.put(date, items);
                    items = new ArrayList<>();
                }
                date = data.getName().substring(0, 8);
                dates.add(date);
            }
            items.add(data);
        }
        // An empty result hides the list, shows the empty text and clears the adapter; otherwise
        // the last group is stored and the adapter gets the new titles and groups.
        if (displayedFiles.isEmpty()) {
            errorText.setText(getLocalizedString(R.string.empty_list));
            errorText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            if (adapter != null)
                adapter.clear();
        } else {
            listView.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            entries.put(date, items);
            if (adapter != null)
                adapter.setData(dates, entries);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

}
