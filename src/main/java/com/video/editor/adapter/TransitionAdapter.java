/*
 * Lists transition options with an icon, a name and a premium badge, and marks the option whose
 * name equals selectedName. A tap hands the option to the TransitionFragment given through
 * setFragment, records its name and redraws the list so the marker moves. setSelectedName lets the
 * caller preset the mark by name, with no redraw of its own.
 */
package com.video.editor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.video.editor.coom.R;
import com.video.editor.fragment.TransitionFragment;
import com.video.editor.view.BottomDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class TransitionAdapter extends RecyclerView.Adapter {

    private List<BottomDialogFragment.Option> options = new ArrayList<>();
    private Context context;
    private TransitionFragment fragment;
    /**
     * Selection is tracked by option name, not by position.
     */
    private String selectedName = "";

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTransitionHolder((MyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTransitionHolder(parent, viewType);
    }

    public TransitionAdapter(Context context, List<BottomDialogFragment.Option> list) {
        this.context = context;
        // Keeps the caller's list reference; getItemCount and binding read it directly.
        this.options = list;
    }

    public MyViewHolder createTransitionHolder(ViewGroup parent, int viewType) {
        // Inflated with the adapter's own context; attachToRoot is false because RecyclerView
        // attaches the view.
        View view = LayoutInflater.from(context).inflate(R.layout.transition_item, parent, false);
        return new MyViewHolder(view);
    }

    public void bindTransitionHolder(MyViewHolder holder, final int position) {
        // Every option whose name equals selectedName is marked, so options that share a name are
        // marked together; a null selectedName marks none.
        if (selectedName != null && selectedName.equals(options.get(position).getOptionName())) {
            holder.circleView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the circle's space so items stay aligned, while the premium badge
            // below uses GONE and frees its space.
            holder.circleView.setVisibility(View.INVISIBLE);
        }
        holder.iconView.setImageResource(options.get(position).getIconResId());
        holder.nameView.setText(options.get(position).getOptionName());
        if (options.get(position).isPrime()) {
            holder.primeView.setVisibility(View.VISIBLE);
        } else {
            holder.primeView.setVisibility(View.GONE);
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setFragment must have been called before the first tap. The fragment is told
                // before selectedName changes and before the redraw.
                fragment.onTransitionSelected(options.get(position));
                selectedName = options.get(position).getOptionName();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public void setFragment(TransitionFragment fragment) {
        this.fragment = fragment;
    }

    public void setSelectedName(String name) {
        // Does not redraw; the caller must refresh the list for the new mark to appear.
        selectedName = name;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView circleView;
        public ImageView iconView;
        public ImageView primeView;
        public TextView nameView;

        public MyViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(com.video.editor.R.id.transition_item_layout);
            circleView = view.findViewById(com.video.editor.R.id.transition_circle);
            iconView = view.findViewById(com.video.editor.R.id.transition_icon);
            nameView = view.findViewById(com.video.editor.R.id.transition_name);
            primeView = view.findViewById(com.video.editor.R.id.iv_prime);
        }
    }
}
