/*
 * A bar built from one layout in two variants, both of which first run the private constructor to
 * inflate the layout and pick the icon by kind. The Callback variant sets the empty-shelf title
 * and wires Refresh, Info and Hint. The ActionListener variant shows the left button as a dismiss
 * action and wires Refresh and Info. The setters then change the same inflated views.
 */
package melnevex.libv3.ui.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import melnevex.lib.R;

/**
 * A bar over a shelf: an icon for the kind (1 book or other, 2 magazine, 3 newspaper, 4 audio), a title and the
 * Refresh and Info buttons; the empty shelf also offers Hint, the reading list a dismiss button.
 */
public class ActionBarView extends LinearLayout {

    /**
     * Used by the empty-shelf variant.
     */
    public interface Callback {
        void onRefresh();

        void onInfo();

        void onHint();
    }

    /**
     * Used by the variant with a dismiss button; it has no hint callback.
     */
    public interface ActionListener {
        void onDismiss();

        void onRefresh();

        void onInfo();
    }

    /**
     * Indexed by kind; 0 and 1 both give the book icon.
     */
    private static final int[] ICONS = {R.drawable.ic_shelf_book, R.drawable.ic_shelf_book, R.drawable.ic_shelf_magazine,
            R.drawable.ic_shelf_newspaper, R.drawable.ic_shelf_audio};

    public ActionBarView(Activity activity, int kind, final Callback callback) {
        // Runs the private constructor first, so the views exist before the lookups below.
        this(activity, kind);
        setTitle(activity.getString(R.string.emptyShelfMessage));
        findViewById(R.id.action_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRefresh();
            }
        });
        findViewById(R.id.action_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onInfo();
            }
        });
        findViewById(R.id.action_hint).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onHint();
            }
        });
    }

    public ActionBarView(Activity activity, int kind, final ActionListener listener) {
        this(activity, kind);
        // Makes the left button visible here; the other variant leaves it as the layout sets it.
        findViewById(R.id.action_left).setVisibility(VISIBLE);
        findViewById(R.id.action_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismiss();
            }
        });
        findViewById(R.id.action_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRefresh();
            }
        });
        findViewById(R.id.action_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInfo();
            }
        });
    }

    private ActionBarView(Activity activity, int kind) {
        super(activity);
        setOrientation(VERTICAL);
        LayoutInflater.from(activity).inflate(R.layout.view_action_bar, this, true);
        ((ImageView) findViewById(R.id.action_icon)).setImageResource(ICONS[kind >= 0 && kind < ICONS.length ? kind : 0]);
    }

    /** Mode 0 offers the Hint button. */
    public void setMode(int mode) {
        // Any mode other than 0 hides Hint. In the ActionListener variant, Hint has no click
        // listener even when shown.
        findViewById(R.id.action_hint).setVisibility(mode == 0 ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.action_title)).setText(title);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setLeftVisibility(int visibility) {
        findViewById(R.id.action_left).setVisibility(visibility);
    }

    public void setRightText(String text) {
        ((TextView) findViewById(R.id.action_right)).setText(text);
    }
}
