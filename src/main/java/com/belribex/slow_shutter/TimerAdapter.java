package com.belribex.slow_shutter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter for a fixed list of timer durations in seconds, with at most one item
 * selected and a shared rotation applied to every row.
 */
public final class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {
    private final Integer[] durations;
    private int rotation;
    private int selectedIndex;

    public static final class TimerViewHolder extends RecyclerView.ViewHolder {
        public TimerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public TimerAdapter() {
        // Twelve durations from 5 to 60 in steps of 5. An index into this array is also the
        // adapter position.
        Integer[] numArr = {Integer.valueOf(5), Integer.valueOf(10), Integer.valueOf(15), Integer.valueOf(20), Integer.valueOf(25), Integer.valueOf(30), Integer.valueOf(35), Integer.valueOf(40), Integer.valueOf(45), Integer.valueOf(50), Integer.valueOf(55), Integer.valueOf(60)};
        this.durations = numArr;
        // -1 means nothing is selected. getSelectedDuration checks for it before indexing, and the
        // click toggle sets it back.
        this.selectedIndex = -1;
    }

    @Override
    public int getItemCount() {
        return this.durations.length;
    }

    @Override
    public void onBindViewHolder(TimerViewHolder timerViewHolder, final int position) {
        View view = timerViewHolder.itemView;
        // Rows are re-rotated on every bind, so recycled views pick up the current rotation in
        // degrees.
        view.setRotation((float) this.rotation);
        View view2 = timerViewHolder.itemView;
        TextView textView = (TextView) view2.findViewById(ViewIds.text);
        // The label shows the raw value plus " SEC", for example "15 SEC" at position 2.
        textView.setText(this.durations[position].intValue() + " SEC");
        // Highlighted row: -16777216 is opaque black text. The long literal is cast because it
        // exceeds Integer.MAX_VALUE, and the cast keeps its low 32 bits as the ARGB color.
        if (this.selectedIndex == position) {
            View view3 = timerViewHolder.itemView;
            ((TextView) view3.findViewById(ViewIds.text)).setTextColor(-16777216);
            View view4 = timerViewHolder.itemView;
            ((TextView) view4.findViewById(ViewIds.text)).setBackgroundColor((int) 4280856803L);
        } else {
            // Unselected row: -1 is opaque white text, and 0 makes the background fully
            // transparent.
            View view5 = timerViewHolder.itemView;
            ((TextView) view5.findViewById(ViewIds.text)).setTextColor(-1);
            View view6 = timerViewHolder.itemView;
            ((TextView) view6.findViewById(ViewIds.text)).setBackgroundColor(0);
        }
        // The listener captures the position it was bound with. A fresh listener is set on each
        // bind, so a recycled view never keeps a stale position.
        timerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                // Toggle selection: tapping the selected item clears it, otherwise it becomes selected
                int previousIndex = selectedIndex;
                selectedIndex = selectedIndex == position ? -1 : position;
                // Both the old and the new row are rebound so the previous highlight is cleared.
                // On a toggle-off both calls refer to the same row.
                notifyItemChanged(previousIndex);
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewInflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timer, parent, false);
        return new TimerViewHolder(viewInflate);
    }

    public final int getSelectedDuration() {
        // Returns the selected duration in seconds, or -1 when no item is selected.
        return this.selectedIndex == -1 ? -1 : this.durations[this.selectedIndex].intValue();
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
        // Every row is rebound so that all visible rows apply the new rotation, not only those
        // bound later.
        notifyDataSetChanged();
    }
}
