/*
 * A panel hosted by an activity that must implement OnTransitionSelectListener, since both Done
 * and accepted taps cast getActivity() to it. selectedName lives in the fragment, so it outlasts
 * the view. onCreateView hands it to a fresh adapter, and setSelectedName may be called before the
 * view exists. The adapter calls back into onTransitionSelected. That method checks the prime flag
 * against the "is_one_time_pay" preference before accepting a tap.
 */
package com.video.editor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.video.editor.R;
import com.video.editor.adapter.TransitionAdapter;
import com.video.editor.ext.LooksKt;
import com.video.editor.view.BottomDialogFragment;
import com.video.editor.view.PrimeActivity;

/**
 * The transitions panel: the transition options for the cut the editor opened it for. A tap hands
 * the option to the editor, but a prime option opens PrimeActivity instead until the purchase is
 * made; Done closes the panel.
 */
public class TransitionFragment extends Fragment {

    /** The editor: it puts the chosen transition on the cut, and closes the panel. */
    public interface OnTransitionSelectListener {
        void onTransitionSelected(BottomDialogFragment.Option option);

        void onTransitionDone();
    }

    private TransitionAdapter adapter;
    /** The name of the cut's transition, which the list marks. */
    private String selectedName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transition_layout, container, false);
        adapter = new TransitionAdapter(getContext(), LooksKt.transitionOptions());
        // The adapter holds the fragment so that its taps reach onTransitionSelected.
        adapter.setFragment(this);
        adapter.setSelectedName(selectedName);
        RecyclerView list = view.findViewById(R.id.rv_transition);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        view.findViewById(R.id.iv_transition_confirm).setOnClickListener(v -> listener().onTransitionDone());
        return view;
    }

    /** Marks the transition of the cut the panel is opened for. */
    public void setSelectedName(String name) {
        selectedName = name;
        // Before onCreateView there is no adapter; the name is only stored, and it is applied when
        // the list is built.
        if (adapter != null) {
            adapter.setSelectedName(name);
            adapter.notifyDataSetChanged();
        }
    }

    public void onTransitionSelected(BottomDialogFragment.Option option) {
        if (option.isPrime() && !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("is_one_time_pay", false)) {
            startActivity(new Intent(getContext(), PrimeActivity.class));
            // the list marks the tapped option after this call: the mark goes back to the cut's transition
            getView().post(() -> setSelectedName(selectedName));
            return;
        }
        // Stored before the editor is told, so a later rebuild, or a declined prime tap, marks
        // this option again.
        selectedName = option.getOptionName();
        listener().onTransitionSelected(option);
    }

    private OnTransitionSelectListener listener() {
        // A host that does not implement the interface causes a ClassCastException here; after the
        // fragment is detached, getActivity() gives null and the call fails.
        return (OnTransitionSelectListener) getActivity();
    }
}
