/*
 * Binds date-grouped media files to an expandable list. Each group key is a yyyyMMdd string in
 * groups, and childMap maps that same key to its FileInfo rows. Group rows show the parsed date
 * and an up or down icon. Child rows show a shortened file name, a date taken from the start of
 * the name, and a checkbox. Checked state lives on each FileInfo: row and arrow clicks write it
 * there, and getCheckedItems reads it back across all groups. Every key in groups must also be in
 * childMap, because getChild and getChildrenCount use the looked-up list directly.
 */
package com.ixtatia.dashcamng.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.model.FileInfo;
import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.util.DateFormats;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.PullToRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Media List */
public class MediaListAdapter extends BaseExpandableListAdapter {
  private Context context;
  private List<String> groups;
  private HashMap<String, List<FileInfo>> childMap;
  /**
   * Package-private. While it is null, arrow clicks do nothing at all, not even checking the row.
   */
  SelectionListener selectionListener;

  /**
   * A name with three or more '_'-separated parts loses the two characters just before its first
   * '.', and then every "_P" is removed. For "A_B_CX1.mp4" the '.' is at 7, so "A_B_C" plus ".mp4"
   * gives "A_B_C.mp4". Such a name needs its first '.' at index 2 or later for substring(0, idx -
   * 2).
   */
  private String formatFileName(String name) {
    String fileName = name;
    String[] nameSet = fileName.split("_");
    if (nameSet.length > 2) {
      int idx = fileName.indexOf(".");
      StringBuilder sb = new StringBuilder();
      sb.append(fileName.substring(0, idx - 2));
      sb.append(fileName.substring(idx, fileName.length()));
      Logger.debugTagged(
          PullToRefreshLayout.TAG,
          sb.toString(),
          true);
      fileName = sb.toString();
    }
    fileName = fileName.replace("_P", "");
    return fileName;
  }

  /**
   * The list and map are held by reference, so this empties the objects that were passed to the
   * constructor or setData.
   */
  public void clear() {
    groups.clear();
    childMap.clear();
  }

  public MediaListAdapter(Context context, List<String> groups, HashMap<String, List<FileInfo>> childMap) {
    this.context = context;
    this.groups = groups;
    this.childMap = childMap;
  }

  /**
   * The result follows the HashMap's key iteration order, not the group order. A key mapped to
   * null makes requireNonNull throw.
   */
  public ArrayList<FileInfo> getCheckedItems() {
    ArrayList<FileInfo> checkedItems = new ArrayList<>();
    for (String key : childMap.keySet()) {
      for (FileInfo fileInfo : Objects.requireNonNull(childMap.get(key))) {
        Logger.debug("check List : " + fileInfo.getLabel());
        if (fileInfo.isChecked()) {
          checkedItems.add(fileInfo);
        }
      }
    }
    return checkedItems;
  }

  /**
   * Null arguments become empty collections, so getGroupCount and clear never see null.
   */
  public void setData(List<String> groups, HashMap<String, List<FileInfo>> childMap) {
    this.groups = groups != null ? groups : new ArrayList<>();
    this.childMap = childMap == null ? new HashMap<>() : childMap;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return this.childMap.get(this.groups.get(groupPosition)).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public View getChildView(
      final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    final RowViewHolder finalHolder;
    // A row is inflated only when no recycled view is offered. Its view lookups are cached in a
    // RowViewHolder stored as the view's tag.
    if (convertView == null) {
      finalHolder = new RowViewHolder();
      LayoutInflater inflater =
          (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      convertView = inflater.inflate(R.layout.row_child, parent, false);

      finalHolder.contentText = convertView.findViewById(R.id.tv_row_content);
      finalHolder.dateText = convertView.findViewById(R.id.tv_row_date);
      finalHolder.checkBox = convertView.findViewById(R.id.chk_media);
      finalHolder.divider = convertView.findViewById(R.id.view_divider);
      finalHolder.rowView = convertView.findViewById(R.id.row);
      finalHolder.arrowIcon = convertView.findViewById(R.id.ic_arrow);
      convertView.setTag(finalHolder);
    } else {
      finalHolder = (RowViewHolder) convertView.getTag();
    }

    FileInfo file = (FileInfo) getChild(groupPosition, childPosition);
    if (file.getFileType() == FileInfo.FileType.FILE_TYPE_VIDEO) {
      finalHolder.contentText.setText(formatFileName(file.getName()));
    } else {
      finalHolder.contentText.setText(AppUtils.removeDigitBeforeDecimal(file.getName()));
    }
    Date date = null;
    try {
      // The first 15 characters are read as yyyyMMdd_HHmmss, so names must be at least that long.
      // A ParseException leaves date null and the date text empty.
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
      String dateString = file.getName().substring(0, 15);
      date = format.parse(dateString);
    } catch (ParseException ex) {
      ex.printStackTrace();
    }

    Logger.debugTagged(
        PullToRefreshLayout.TAG,
        Locale.getDefault().toString(),
        true);
    String formatted = date == null ? "" :
            DateFormats.getDateFormat(context, 4)
                    .format(date);
    finalHolder.dateText.setText(formatted);
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) finalHolder.divider.getLayoutParams();
    // addRule replaces any earlier ALIGN_START rule on these params, so a recycled row takes the
    // new anchor. The last child's divider starts at the parent edge, and the others start at
    // text_box.
    if (isLastChild) {
      params.addRule(RelativeLayout.ALIGN_START, RelativeLayout.TRUE);
    } else {
      params.addRule(RelativeLayout.ALIGN_START, R.id.text_box);
    }
    finalHolder.divider.setLayoutParams(params);
    // The checkbox is reset from the FileInfo on every bind, because a recycled row still shows
    // its previous file's state.
    finalHolder.checkBox.setChecked(
        ((FileInfo) getChild(groupPosition, childPosition)).isChecked());
    RelativeLayout.LayoutParams cparams =
        (RelativeLayout.LayoutParams) finalHolder.checkBox.getLayoutParams();
    finalHolder.checkBox.setWidth(AppUtils.dpToPx(context, 15));
    finalHolder.checkBox.setHeight(AppUtils.dpToPx(context, 15));
    cparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

    finalHolder.checkBox.setLayoutParams(cparams);
    finalHolder.checkBox.setBackgroundResource(R.drawable.selector_list_indicator);
    // Listeners are replaced on every bind so that they capture this row's group and child
    // positions.
    finalHolder.arrowIcon.setOnClickListener(
        new ThrottledClickListener(100L) {
          @Override
          public void onThrottledClick(View v) {
            // The file is marked checked before the listener is called, so a getCheckedItems call
            // made from the listener includes it.
            if (selectionListener != null) {
              ((FileInfo) getChild(groupPosition, childPosition)).setChecked(true);
              finalHolder.checkBox.setChecked(true);
              selectionListener.onArrowClick((FileInfo) getChild(groupPosition, childPosition));
            }
          }
        });
    // Both statements read the checkbox before it flips. The FileInfo gets the new state first,
    // and the checkbox then changes to match, so unchecked becomes checked in both.
    finalHolder.rowView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ((FileInfo) getChild(groupPosition, childPosition))
                .setChecked(!finalHolder.checkBox.isChecked());
            finalHolder.checkBox.setChecked(!finalHolder.checkBox.isChecked());
          }
        });
    return convertView;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // Throws NullPointerException if the group key has no list in childMap.
    return this.childMap.get(this.groups.get(groupPosition)).size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return this.groups.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return this.groups.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  public interface SelectionListener {
    void onArrowClick(FileInfo selectedItem);
  }

  public void setSelectionListener(SelectionListener listener) {
    this.selectionListener = listener;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    RowViewHolder finalHolder;

    if (convertView == null) {
      finalHolder = new RowViewHolder();
      LayoutInflater inflater =
          (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.row_header, parent, false);
      finalHolder.headerTitle = convertView.findViewById(R.id.tv_row_title);
      finalHolder.headerIcon = convertView.findViewById(R.id.ic_header);
      convertView.setTag(finalHolder);
    } else {
      finalHolder = (RowViewHolder) convertView.getTag();
    }
    try {
      // Group keys must be yyyyMMdd strings, and the parsed date is shown with DateFormats style
      // 1.
      String groupTitle = getGroup(groupPosition).toString();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
      Date date = formatter.parse(groupTitle);
      finalHolder.headerTitle.setText(
          DateFormats.getDateFormat(context, 1)
              .format(date));
      if (isExpanded) {
        finalHolder.headerIcon.setImageResource(R.drawable.common_list_up_img);
      } else {
        finalHolder.headerIcon.setImageResource(R.drawable.common_list_down_img);
      }
    } catch (ParseException ex) {
      ex.printStackTrace();
    }
    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    // Ids are plain positions, which shift when the data changes, so they are reported as
    // unstable.
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * One holder type serves both layouts: group rows fill headerTitle and headerIcon, and child
   * rows fill the other fields.
   */
  public class RowViewHolder {

    AppCompatCheckBox checkBox;
    TextView headerTitle;
    TextView contentText;
    TextView dateText;
    View arrowIcon;
    View rowView;
    AppCompatImageView headerIcon;
    View divider;
  }
}
