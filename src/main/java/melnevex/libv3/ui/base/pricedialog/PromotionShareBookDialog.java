/*
 * A DialogFragment on the dialog_list layout that shows the promotion's name as its title and its
 * description as its message. The share button passes the code and the promotion to the
 * LoginListener and leaves the dialog open; only the close button dismisses it. All three fields
 * are set in the constructor and read in onCreateView, so the instance must be built with them
 * before it is shown.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import melnevex.lib.ookbeeme.service.response.BookPromotion;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.LoginListener;

/**
 * A "share to get the book" promotion: what the book is, and a button that shares it to get the book.
 */
public class PromotionShareBookDialog extends DialogFragment {
    /**
     * Supplies the title and description, and is the object handed back on share.
     */
    private final BookPromotion promotion;
    /**
     * Never shown to the user; it is only passed back together with the promotion.
     */
    private final String code;
    private final LoginListener listener;

    public PromotionShareBookDialog(BookPromotion promotion, String code, FragmentActivity activity, LoginListener listener,
                                    boolean isRedeemPromotion) {
        this.promotion = promotion;
        this.code = code;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.dialog_list, container, false);
        ((TextView) view.findViewById(ResourceIds.ViewIds.dialog_title)).setText(promotion.getName());
        TextView message = (TextView) view.findViewById(ResourceIds.ViewIds.dialog_message);
        message.setText(promotion.getDescription());
        message.setVisibility(View.VISIBLE);
        Button share = (Button) view.findViewById(ResourceIds.ViewIds.dialog_action);
        share.setText("Share to get this book");
        share.setVisibility(View.VISIBLE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here, so the user can share again or close it.
                listener.onSharePromotion(code, promotion);
            }
        });
        view.findViewById(ResourceIds.ViewIds.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
