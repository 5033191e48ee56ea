/*
 * Supplies a RecyclerView with twelve rows of durations, 5 to 60 seconds in steps of 5, where
 * tapping a row toggles a single selection that getSelectedDuration reports. Binding reads the
 * shared rotation and selectedIndex fields, so setRotation and each tap trigger a rebind that
 * redraws the affected rows.
 */
package com.belribex.slow_shutter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {
    /**
     * An index into this array is both the adapter position and a possible value of selectedIndex.
     */
    private final Integer[] durations;
    private int rotation;
    /**
     * -1 means nothing is selected; any other value is an index into durations.
     */
    private int selectedIndex;

    public static final class TimerViewHolder extends RecyclerView.ViewHolder {
        public TimerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public TimerAdapter() {
        this.durations = new Integer[]{5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
        this.selectedIndex = -1;
    }

    @Override
    public int getItemCount() {
        return this.durations.length;
    }

    @Override
    public void onBindViewHolder(TimerViewHolder timerViewHolder, final int position) {
        timerViewHolder.itemView.setRotation(this.rotation);
        TextView textView = timerViewHolder.itemView.findViewById(ViewIds.text);
        textView.setText(this.durations[position] + " SEC");
        // Highlighted row: black text on an opaque blue background.
        if (this.selectedIndex == position) {
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundColor(0xFF28B0E3);
        } else {
            // Unselected row: white text on a transparent background.
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
        timerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // Toggle selection: tapping the selected item clears it, otherwise it becomes selected
                int previousIndex = selectedIndex;
                // position was captured as final at bind time, so tapping row 3 twice sets 3 and
                // then -1.
                selectedIndex = selectedIndex == position ? -1 : position;
                // Refreshing the previously selected row clears its old highlight; the tapped row
                // is then redrawn with the new state.
                notifyItemChanged(previousIndex);
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timer, parent, false);
        return new TimerViewHolder(itemView);
    }

    public final int getSelectedDuration() {
        // For example, selectedIndex 2 returns 15, and with no selection the -1 marker is passed
        // through.
        return this.selectedIndex == -1 ? -1 : this.durations[this.selectedIndex];
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
        // Every bound row reads rotation, so the whole list is rebound rather than single items.
        notifyDataSetChanged();
    }
}
