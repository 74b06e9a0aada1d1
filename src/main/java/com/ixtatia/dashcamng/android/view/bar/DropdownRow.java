/*
 * Binds a settings row that shows a title and the current value and can expand a RecyclerView of
 * options under it. setOptions stores the option array and installs a SettingsAdapter, and
 * setToggleListener makes the value button open and close the list. Picking an item writes its
 * text into the value view, reports index and text, then closes the list. The selected index is
 * not stored; it is found again by matching the shown text against the stored options, so setValue
 * and setOptions must use exactly the same strings.
 */
package com.ixtatia.dashcamng.android.view.bar;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.adapter.SettingsAdapter;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

import java.util.Arrays;

public class DropdownRow {

    private Context context;
    private RecyclerView recyclerView;
    private RelativeLayout container;
    private DaimlerTextView title;
    private FrameLayout valueButton;
    private View itemBox;
    private DaimlerTextView currentValue;
    private String[] options;
    private View dividerLine;

    public DropdownRow(View parent, int layoutId, Context ctx) {
        context = ctx;
        container = parent.findViewById(layoutId);
        title = container.findViewById(R.id.tv_menu_title);
        valueButton = container.findViewById(R.id.btn_current_item_value);
        itemBox = container.findViewById(R.id.item_box);
        currentValue = container.findViewById(R.id.tv_current_item_value);
        // TextView needs the selected state to run marquee scrolling when its text is set to
        // ellipsize as a marquee.
        currentValue.setSelected(true);
        ImageView arrowDown = container.findViewById(R.id.img_more_arrow);
        recyclerView = container.findViewById(R.id.recycler_view);
        dividerLine = container.findViewById(R.id.end_divide_line);
    }

    /**
     * Flips the list between visible and gone, then reads isShown again so the box colour matches
     * the new state: open gives color_434343 and closed gives color_666666. isShown is also false
     * while any ancestor is hidden, and in that case the list is set visible but the box keeps the
     * closed colour.
     */
    private void toggleOptionList() {
        recyclerView.setVisibility(
                recyclerView.isShown() ? View.GONE : View.VISIBLE
        );

        itemBox.setBackgroundColor(
                recyclerView.isShown() ?
                        context.getResources().getColor(R.color.color_434343) :
                        context.getResources().getColor(R.color.color_666666)
        );
    }

    public void setRowEnabled(boolean enabled) {
        currentValue.setEnabled(enabled);
        valueButton.setEnabled(enabled);
        container.setEnabled(enabled);

        currentValue.setAlpha(enabled ? 1.0f : 0.5f);
        container.setAlpha(enabled ? 1.0f : 0.5f);

        // Disabling also collapses an open list, and enabling leaves it closed until it is toggled
        // again.
        if (!enabled) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    public RelativeLayout getContainer() {
        return container;
    }

    public String getSelectedValue() {
        return currentValue.getText().toString();
    }

    /**
     * Returns -1 when the shown text matches no option, and the first match when options repeat;
     * setOptions must have run first so that options is set.
     */
    public int getSelectedIndex() {
        return Arrays.asList(options).indexOf(getSelectedValue());
    }

    public void setToggleListener() {
        valueButton.setOnClickListener(v -> toggleOptionList());
    }

    public void setValue(String value) {
        currentValue.setText(value);
    }

    /**
     * Gives the RecyclerView a new view id, so later lookups by R.id.recycler_view under this
     * container no longer find it.
     */
    public void setListId(int id) {
        recyclerView.setId(id);
    }

    public void setOptions(Context ctx, String[] options, OnOptionSelectedListener listener) {
        this.options = options;
        LinearLayoutManager manager = new LinearLayoutManager(ctx);
        SettingsAdapter adapter = new SettingsAdapter(ctx, options);

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        // Nothing happens, not even closing the list, unless a listener was given and the clicked
        // item view is a LinearLayout. The value is read from the item's list_item_here text
        // rather than taken from the options array at position.
        adapter.setOnItemClickListener((view, position) -> {
            if (listener != null && view instanceof LinearLayout) {
                DaimlerTextView selectedItem = view.findViewById(R.id.list_item_here);
                String selectedValue = selectedItem.getText().toString();
                setValue(selectedValue);
                listener.onOptionSelected(position, selectedValue);
                // The list had to be open for the item to be clicked, so this toggle closes it.
                toggleOptionList();
            }
        });
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setDividerVisible(boolean visible) {
        dividerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(int index, String value);
    }
}
