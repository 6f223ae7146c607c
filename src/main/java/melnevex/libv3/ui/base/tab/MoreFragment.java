/*
 * Shows a fixed list of seven rows in the shared widget-list layout: four built-in actions
 * followed by three web link titles. A tap on rows 0 to 3 opens the settings activity or the
 * how-to, help or feedback dialog. Rows 4 to 6 open the matching URL from LINKS in an external
 * browser.
 */
package melnevex.libv3.ui.base.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.base.pricedialog.FeedbackDialog;
import melnevex.libv3.ui.base.pricedialog.HelpDialog;
import melnevex.libv3.ui.base.pricedialog.HowToDialog;
import melnevex.libv3.utilities.ExternalBrowser;
import melnevex.libv3.utilities.SettingsActivity;

/**
 * More: settings, how-to, help, feedback and the app's web links.
 */
public class MoreFragment extends Fragment {
    /**
     * Indexed by row position minus 4, so its order must match the three link titles added after
     * "Feedback". For example, row 5 opens nav_link_second_url.
     */
    private static final int[] LINKS = {ResourceIds.StringIds.nav_link_first_url, ResourceIds.StringIds.nav_link_second_url,
            ResourceIds.StringIds.nav_link_third_url};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.fragment_widget_list, container, false);
        // The list is fixed and never empty, so the layout's empty-state text is hidden at once.
        view.findViewById(ResourceIds.ViewIds.widget_empty).setVisibility(View.GONE);
        ListView list = (ListView) view.findViewById(ResourceIds.ViewIds.widget_list);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[] {"Settings", "How To",
                "Help", "Feedback", getString(ResourceIds.StringIds.nav_link_first), getString(ResourceIds.StringIds.nav_link_second),
                getString(ResourceIds.StringIds.nav_link_third)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The branch order mirrors the label array above; adding a row before the links
                // would shift every link index by one.
                if (position == 0) {
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                } else if (position == 1) {
                    new HowToDialog().show(getFragmentManager(), "HowToMelnevexDialog");
                } else if (position == 2) {
                    new HelpDialog(getActivity()).show();
                } else if (position == 3) {
                    new FeedbackDialog(getActivity()).show();
                } else {
                    new ExternalBrowser(getActivity()).open(getString(LINKS[position - 4]));
                }
            }
        });
        return view;
    }
}
