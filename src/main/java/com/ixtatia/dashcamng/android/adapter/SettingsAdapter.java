/*
 * Lists setting titles from a String array in a RecyclerView. Each holder is inflated from
 * layout_setting_item, and only the title text is rebound by position. The array's length is the
 * item count, so the array must be non-null.
 */
package com.ixtatia.dashcamng.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

/**
 * Shows one row per title; clicks are forwarded to the listener with the view and the value of
 * getAdapterPosition().
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {

  /**
   * Null until setOnItemClickListener is called, and clicks are ignored while it is null.
   */
  private ItemClickListener itemClickListener;
  private LayoutInflater inflater;
  private String[] titles;

  /** Constructor */
  public SettingsAdapter(Context context, String[] data) {
    inflater = LayoutInflater.from(context);
    this.titles = data;
  }

  @Override
  public int getItemCount() {
    return titles.length;
  }

  @Override
  public void onBindViewHolder(SettingViewHolder holder, int position) {
    String title = titles[position];
    holder.titleView.setText(title);
  }

  @Override
  public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.layout_setting_item, parent, false);
    return new SettingViewHolder(view);
  }

  /** Sets the item click listener. */
  public void setOnItemClickListener(final ItemClickListener listener) {
    this.itemClickListener = listener;
  }

  /** Item Click Listener class */
  public interface ItemClickListener {

    void onItemClick(View view, int position);
  }

  /**
   * Setting ViewHolder class
   */
  public class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    DaimlerTextView titleView;

    /** Constructor */
    SettingViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.list_item_here);
      // A selected TextView can run a marquee without having focus, which lets a long title
      // scroll.
      titleView.setSelected(true);
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      if (itemClickListener != null) {
        // getAdapterPosition returns NO_POSITION (-1) after the item is removed but before layout
        // runs, and that value is passed on unchanged.
        itemClickListener.onItemClick(view, getAdapterPosition());
      }
    }
  }
}
