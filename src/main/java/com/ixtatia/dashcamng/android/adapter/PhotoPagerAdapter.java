/*
 * Pages through photos, one FileInfo per page. instantiateItem inflates row_photo and calls
 * bindPhoto, and the view is kept in views by position until destroyItem drops it. A URL starting
 * with "http" is fetched by LoadPhotoTask into the StoragePaths temp folder and decoded from
 * there; any other item is loaded from local storage. Each FileInfo's enabled flag picks which of
 * its two sets of name, URL and path fields is shown, and setItemEnabled flips that flag and
 * refreshes the pages. A double tap on the image reports the position to photoListener, and an
 * HTTP not-found during download reports it to downloadListener.
 */
package com.ixtatia.dashcamng.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.model.FileInfo;
import com.ixtatia.dashcamng.android.util.DoubleClickListener;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

  private static final String TAG = PhotoPagerAdapter.class.getSimpleName();
  private Context context;
  private List<FileInfo> items;
  private PhotoClickListener photoListener;
  private DownloadListener downloadListener;

  /**
   * Holds the views currently instantiated, keyed by page position.
   */
  private SparseArray<View> views = new SparseArray<>();

  public interface PhotoClickListener {
    void onPhotoClick(int position);
  }

  public PhotoPagerAdapter(Context context, List<FileInfo> items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    View view = (View) object;
    container.removeView(view);
    views.remove(position);
  }

  @Override
  public int getCount() {
    return items != null ? items.size() : 0;
  }

  @Override
  public int getItemPosition(Object object) {
    // Returning POSITION_NONE tells the pager to destroy and re-create that page on
    // notifyDataSetChanged, which then runs bindPhoto again.
    int index = items.indexOf(object);
    return index == -1 ? POSITION_NONE : index;
  }

  @Override
  public Object instantiateItem(ViewGroup parent, int position) {
    View view =
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.row_photo, parent, false);
    bindPhoto(view, position);
    views.put(position, view);
    parent.addView(view);
    return view;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // The cast requires row_photo's root to be a LinearLayout; any other root type throws
    // ClassCastException here.
    return view == (LinearLayout) object;
  }


  private void bindPhoto(View view, final int position) {
    AppCompatImageView imageView = view.findViewById(R.id.img_photo);
    imageView.setOnClickListener(
        new DoubleClickListener() {

          @Override
          public void onDoubleClick(View v) {

            if (v.getId() == R.id.img_photo) {
              if (photoListener != null) {
                photoListener.onPhotoClick(position);
              }
            }
          }
        });
    imageView.setTag(position);
    ProgressBar progressBar = view.findViewById(R.id.photo_progress);
    FileInfo item = items.get(position);
    // When the item is disabled, the remote case downloads getLocation instead of getUrl. It
    // caches the result under the name with every 'F' replaced by 'R', so the two variants do not
    // share a temp file when the name contains an 'F'.
    if (item.getUrl().startsWith("http")) {
      LoadPhotoTask task =
          new LoadPhotoTask(
              imageView, progressBar, (item.getEnabled()) ? item.getName() : item.getName().replace("F", "R"), position);
      task.execute((item.getEnabled()) ? item.getUrl() : item.getLocation());
    } else {
      Logger.debug("isFront : " + item.getEnabled());
      Logger.debug("Front URL : " + item.getUrl());
      Logger.debug("Front URI : " + item.getLabel());
      Logger.debug("REAR URL : " + item.getFolder());
      Logger.debug("REAR URI : " + item.getLocation());

      // From Android Q the image is set from a URI string (getLabel or getLocation). Earlier
      // versions decode a file path instead (getUrl or getFolder).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        imageView.setImageURI(Uri.parse(item.getEnabled() ? item.getLabel() : item.getLocation()));
      } else {
        imageView.setImageBitmap(BitmapFactory.decodeFile(item.getEnabled() ? item.getUrl() : item.getFolder()));
      }
    }
  }


  /**
   * Does nothing on a null or empty list; otherwise pos must be in range or remove throws.
   */
  public void removeItem(int pos) {
    if (this.items != null && this.items.size() > 0) {
      this.items.remove(pos);
    }
  }

  public FileInfo getFileInfo(int pos) {
    return this.items.get(pos);
  }

  public interface DownloadListener {
    void onPhotoNotFound(int position);
  }

  public void setDownloadListener(DownloadListener listener) {
    this.downloadListener = listener;
  }

  /**
   * The item is changed in place and set back at the same index. notifyDataSetChanged then makes
   * the pager ask getItemPosition about each page.
   */
  public void setItemEnabled(int position, boolean enabled) {
    FileInfo info = items.get(position);
    info.setEnabled(enabled);
    items.set(position, info);
    notifyDataSetChanged();
  }

  /**
   * Downloads one photo on a background thread unless it is already cached, then shows it on the
   * UI thread. The progress bar is visible only while the task runs.
   */
  private class LoadPhotoTask extends AsyncTask<String, Void, Boolean> {
    AppCompatImageView imageView;
    ProgressBar progressBar;
    boolean notFound = false;
    StoragePaths fileHelper;
    int position;
    String fileName;

    LoadPhotoTask(AppCompatImageView imageView, ProgressBar progressBar, String fileName, int position) {
      this.position = position;
      this.imageView = imageView;
      this.progressBar = progressBar;
      this.fileName = fileName;
      this.fileHelper = StoragePaths.getInstance(context);
    }

    @Override
    protected Boolean doInBackground(String... urls) {

      // mkdir creates only one directory level, so the parent of the temp root must already exist.
      File folder = new File(fileHelper.getTempRoot());
      if (!folder.exists()) {
        folder.mkdir();
      }
      File targetFile = new File(fileHelper.getTempRoot(), fileName);
      // A file already present counts as a finished download, so a later bind of the same name
      // skips the network.
      if (targetFile.exists()) {
        Logger.debugTagged(
            TAG, "Downloaded file exist.", true);
        return true;
      }
      Logger.debugTagged(TAG, "Downloaded file does not exist. download start ", true);

      InputStream input = null;
      OutputStream output = null;
      HttpURLConnection connection = null;
      try {
        URL url = new URL(urls[0]);
        connection = (HttpURLConnection) url.openConnection();
        // The connection waits up to 5 seconds to connect and up to 20 seconds for each read. A
        // connect timeout reaches the generic catch, and a read timeout during the copy reaches
        // the inner catch; both end the task with false.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        connection.setDoInput(true);
        connection.connect();
        // input stream to read file
        input = connection.getInputStream();

        byte data[] = new byte[1024];
        int count;
        try {
          // Output stream to write file
          output = new FileOutputStream(targetFile);
          // The copy stops when read returns 0 or -1. A read or write failure deletes the partial
          // file, so a later load downloads it again.
          while ((count = input.read(data)) > 0) {
            // writing data to file
            output.write(data, 0, count);
          }
        } catch (IOException e) {
          Logger.errorIf("IOException e : " + e.toString(), true);
          targetFile.delete();
          return false;
        }
      } catch (FileNotFoundException e) {
        // getInputStream throws FileNotFoundException for HTTP error codes such as 404. This is
        // the only path that sets notFound, so onPhotoNotFound fires only after it.
        notFound = true;
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      } finally {
        if (input != null)
          try {
            input.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        if (output != null)
          try {
            output.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        if (connection != null) {
          connection.disconnect();
        }
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      // Runs for every result: the bitmap is decoded from the temp path whatever doInBackground
      // returned. decodeFile yields null when no readable image is there, which leaves the view
      // empty.
      progressBar.setVisibility(View.GONE);
      imageView.setVisibility(View.VISIBLE);
      Bitmap bitmap = BitmapFactory.decodeFile(fileHelper.getTempRoot() + fileName);
      imageView.setImageBitmap(bitmap);
      // The flag is cleared only after a listener has received it.
      if (notFound) {
        if (downloadListener != null) {
          downloadListener.onPhotoNotFound(position);
          notFound = false;
        }
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Shows the spinner in place of the image until onPostExecute swaps them back.
      progressBar.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.GONE);
    }
  }
}
