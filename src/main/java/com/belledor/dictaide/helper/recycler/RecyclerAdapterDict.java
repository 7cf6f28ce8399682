package com.belledor.dictaide.helper.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belledor.dictaide.R;

import java.util.List;

/**
 * Shows each RecyclerItem as a card with item1 and a drag handle; touching the handle starts a
 * drag of that row.
 */
public class RecyclerAdapterDict extends RecyclerView.Adapter<RecyclerAdapterDict.ViewHolder> {

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    private List<RecyclerItem> data;
    private OnStartDragListener dragListener;

    public RecyclerAdapterDict(List<RecyclerItem> data, OnStartDragListener dragListener) {
        this.data = data;
        this.dragListener = dragListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.item1.setText(data.get(position).item1);
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    dragListener.onStartDrag(holder);
                return false;
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.card_dict, viewGroup, false);
        return new ViewHolder(itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView item1;
        View handle;

        public ViewHolder(View view) {
            super(view);
            item1 = view.findViewById(R.id.item1);
            handle = view.findViewById(R.id.handle);
        }
    }
}
