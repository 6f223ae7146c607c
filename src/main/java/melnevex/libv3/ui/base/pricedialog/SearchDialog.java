/*
 * Returns a full-size FrameLayout as its view and, once that view exists, adds a SearchFragment
 * into it as a child fragment. A lifecycle callback on the child manager dismisses the dialog when
 * a child's view is destroyed while the dialog is resumed. As a result, closing the search inside
 * also closes the dialog.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import melnevex.libv3.ui.base.storage.DialogManager;

/**
 * The store search (SearchFragment) as a dialog over the main screen; it closes with the search.
 */
public class SearchDialog extends DialogFragment {
    /**
     * Fixed id given to the container so that the child transaction can target it.
     */
    private static final int CONTAINER_ID = 0x5ea4c4;

    public SearchDialog(String query, boolean fullScreen) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setId(CONTAINER_ID);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isResumed is false while the dialog itself is being torn down, so that teardown does not
        // call dismiss again. The false argument means only direct children are watched.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                if (isResumed()) {
                    dismiss();
                }
            }
        }, false);
        // Done in onViewCreated, once the container is part of this fragment's view.
        getChildFragmentManager().beginTransaction()
                .add(CONTAINER_ID, new SearchFragment(DialogManager.getInstance().getTabListener())).commit();
    }
}
