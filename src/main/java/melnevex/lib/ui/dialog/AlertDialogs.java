/*
 * Builds and shows platform AlertDialogs and hands button clicks to Listener objects. Almost every
 * public method funnels into build, which adds a button only when its text is non-empty and calls
 * fire on the matching listener with the check box state, or false when there is no box.
 * showOptions wraps its two listeners so that both hear the same answer. showListDialog and
 * showInputDialog instead attach their button handlers after show, so clicks there do not close
 * the dialog.
 */
package melnevex.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

/**
 * The app's alert dialogs: a title, a message and up to three buttons, each button calling the listener handed in
 * its place. A button whose text is null or empty is not shown.
 */
public class AlertDialogs {

    /**
     * The base of every button listener. A listener overrides the method of its kind; the others stay empty, so a
     * click calls them all.
     */
    public abstract static class Listener {
        public void onClick() {
        }

        public void onAction() {
        }

        public void onPositive() {
        }

        public void onNegative() {
        }

        public void onConfirm() {
        }

        public void onCancel() {
        }

        public void onConfirm(boolean checked) {
        }

        public void onDecline(boolean checked) {
        }

        public void onChoice(boolean checked) {
        }

        public void onResult(boolean checked) {
        }

        /**
         * Runs every hook in a fixed order, the no-argument ones first and then those taking the
         * check box state. All bodies default to empty, so only overridden hooks act, and a
         * subclass overriding several gets them all in this order.
         */
        void fire(boolean checked) {
            onClick();
            onAction();
            onPositive();
            onNegative();
            onConfirm();
            onCancel();
            onConfirm(checked);
            onDecline(checked);
            onChoice(checked);
            onResult(checked);
        }
    }

    /**
     * The named subclasses below add nothing to Listener. They only give call sites a type that
     * reads like the button's role, and all of them fire the same way.
     */
    public abstract static class OkListener extends Listener {
    }

    public abstract static class ActionListener extends Listener {
    }

    public abstract static class PrimaryListener extends Listener {
    }

    public abstract static class SecondaryListener extends Listener {
    }

    public abstract static class PositiveListener extends Listener {
    }

    public abstract static class NeutralListener extends Listener {
    }

    public abstract static class OnPositiveListener extends Listener {
    }

    public abstract static class OnNegativeListener extends Listener {
    }

    public abstract static class ConfirmListener extends Listener {
    }

    public abstract static class CancelListener extends Listener {
    }

    /**
     * ConfirmCallback and CancelCallback also select the showConfirm overload that takes the
     * cancel listener first.
     */
    public abstract static class ConfirmCallback extends Listener {
    }

    public abstract static class CancelCallback extends Listener {
    }

    public abstract static class DeclineListener extends Listener {
    }

    public abstract static class OnConfirmListener extends Listener {
    }

    public abstract static class OnCancelListener extends Listener {
    }

    public abstract static class OnChoiceListener extends Listener {
    }

    public abstract static class ResultListener extends Listener {
    }

    public abstract static class ChoiceListener extends Listener {
    }

    /**
     * These interfaces serve showListDialog and showInputDialog. Their buttons never close the
     * dialog on their own, so each callback receives the dialog to dismiss.
     */
    public interface OnAddListener {
        void onAdd(Dialog dialog);
    }

    public interface OnCloseListener {
        void onClose(Dialog dialog);
    }

    public interface OnEditListener {
        void onEdit(Dialog dialog);
    }

    public interface OnInputConfirmListener {
        void onConfirm(EditText inputTag, Dialog dialog);
    }

    public interface OnInputCancelListener {
        void onCancel(EditText inputTag, Dialog dialog);
    }

    public static AlertDialog show(Context context, boolean cancelable, String title, String message, String positive,
                                   String negative, boolean flag1, boolean flag2, Listener onPositive, Listener onNegative) {
        // No check box is passed, so both listeners fire with false.
        return build(context, cancelable, title, message, positive, negative, onPositive, onNegative, null);
    }

    /**
     * Same dialog as show: up to two buttons and no check box.
     */
    public static AlertDialog showConfirm(Context context, boolean cancelable, String title, String message, String positive,
                                          String negative, boolean flag1, boolean flag2, Listener onPositive, Listener onNegative) {
        return build(context, cancelable, title, message, positive, negative, onPositive, onNegative, null);
    }

    public static AlertDialog showConfirm(Context context, boolean cancelable, String title, String message, String confirm,
                                          String cancel, boolean flag1, boolean flag2, CancelCallback onCancel, ConfirmCallback onConfirm) {
        // The confirm text goes to the positive button, and onConfirm fires for it, although
        // onCancel comes first in the parameter list.
        return build(context, cancelable, title, message, confirm, cancel, onConfirm, onCancel, null);
    }

    public static AlertDialog showConfirmDialog(Context context, boolean cancelable, String title, String message, String positive,
                                                String negative, boolean flag1, boolean flag2, Listener onPositive, Listener onNegative) {
        return build(context, cancelable, title, message, positive, negative, onPositive, onNegative, null);
    }

    public static AlertDialog showMessageDialog(Context context, boolean cancelable, String title, String message, String positive,
                                                String negative, boolean flag1, boolean flag2, Listener onPositive, Listener onNegative) {
        return build(context, cancelable, title, message, positive, negative, onPositive, onNegative, null);
    }

    public static AlertDialog showAlert(Context context, boolean cancelable, String title, String message, String positive,
                                        String negative, boolean flag1, boolean flag2, Listener onPositive, Listener onNegative) {
        return build(context, cancelable, title, message, positive, negative, onPositive, onNegative, null);
    }

    /** A confirmation with a "don't ask again" check box whose state reaches both listeners. */
    public static AlertDialog showConfirmDialog(Context context, boolean cancelable, String title, String message, String positive,
                                                String negative, Listener onPositive, Listener onNegative) {
        // A new CheckBox is made for each dialog, so it starts unchecked and is read only when a
        // button is clicked.
        return build(context, cancelable, title, message, positive, negative, onPositive, onNegative, new CheckBox(context));
    }

    public static AlertDialog showWithCheckbox(Context context, boolean cancelable, String title, String message, String positive,
                                               String negative, Listener onPositive, Listener onNegative) {
        // Only an alias for the check box variant.
        return showConfirmDialog(context, cancelable, title, message, positive, negative, onPositive, onNegative);
    }

    /** Two answers and no check box: each answer reaches both listeners, true for the positive one. */
    public static AlertDialog showOptions(Context context, boolean cancelable, String title, String message, String positive,
                                          String negative, Listener onResult, Listener onChoice) {
        // The positive wrapper fires both listeners with true and the negative one with false. No
        // box is shown, so the box state plays no part.
        return build(context, cancelable, title, message, positive, negative, answer(true, onResult, onChoice),
                answer(false, onResult, onChoice), null);
    }

    /**
     * Overrides the package-private fire itself rather than a hook, so onResult and onChoice
     * receive the answer as their checked value. Both must be non-null, or a click throws.
     */
    private static Listener answer(final boolean positive, final Listener onResult, final Listener onChoice) {
        return new Listener() {
            @Override
            void fire(boolean checked) {
                onResult.fire(positive);
                onChoice.fire(positive);
            }
        };
    }

    private static AlertDialog build(Context context, boolean cancelable, String title, String message, String positive,
                                     String negative, final Listener onPositive, final Listener onNegative, final CheckBox checkBox) {
        // When cancelable is false, back and outside touches do not close the dialog, and only the
        // buttons do.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable);
        if (checkBox != null) {
            // The box label is fixed English text, not a string resource.
            checkBox.setText("Don't ask again");
            builder.setView(checkBox);
        }
        // TextUtils.isEmpty treats null and "" alike, so either one drops the button. The negative
        // check below works the same way.
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onPositive != null) {
                        // A null listener still leaves a button that simply closes the dialog.
                        onPositive.fire(checkBox != null && checkBox.isChecked());
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onNegative != null) {
                        onNegative.fire(checkBox != null && checkBox.isChecked());
                    }
                }
            });
        }
        // Builder.show creates the dialog, shows it and returns it, so callers can dismiss it
        // later.
        return builder.show();
    }

    /** A list with three buttons that leave the dialog open; the listeners close it. Returns the list to fill. */
    public static ListView showListDialog(Context context, String title, String add, String close, String edit,
                                          final OnAddListener onAdd, final OnCloseListener onClose, final OnEditListener onEdit, int width) {
        ListView list = new ListView(context);
        // The buttons get null listeners here only so that they exist. The View listeners attached
        // after show replace the default handling that would dismiss the dialog on click.
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(list)
                .setPositiveButton(add, null).setNegativeButton(close, null).setNeutralButton(edit, null).show();
        // Sizing runs once the dialog is shown. The width is in pixels or a LayoutParams constant,
        // and the height wraps the content.
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // getButton returns the buttons only after show. All three listeners are required, since
        // each click calls them without a null check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdd.onAdd(dialog);
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose.onClose(dialog);
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEdit.onEdit(dialog);
            }
        });
        // Only the list is returned. A caller reaches the dialog through the Dialog argument of
        // the listeners.
        return list;
    }

    /** A one-line text input holding text at first; the listeners decide when it closes. */
    public static AlertDialog showInputDialog(Context context, String title, String confirm, String cancel,
                                              final OnInputConfirmListener onConfirm, final OnInputCancelListener onCancel,
                                              int width, String text) {
        // The EditText goes to both listeners, so they read its text at click time.
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(text);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(confirm, null).setNegativeButton(cancel, null).show();
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // As in the list dialog, these handlers replace close-on-click. A listener that does not
        // dismiss leaves the dialog open, for example to keep it up while the input is empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm.onConfirm(input, dialog);
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel.onCancel(input, dialog);
            }
        });
        return dialog;
    }
}
