/*
 * Shows a full-screen, non-cancelable list of strings under a title and lets the user pick one or
 * cancel. The caller puts the options and title in the arguments Bundle under the two keys and may
 * register an OnOptionSelected listener; onCreateDialog reads them, builds the dialog and wires
 * the list and Cancel button. Picking an item reports its string to the listener, if any, and then
 * dismisses; Cancel only dismisses.
 */
package ws.evvirex.loyalty.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import ws.evvirex.core.ui.TextViewEvvirex;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.util.OptionsAdapter;

public class ListDialog extends DialogFragment implements View.OnClickListener {

    public static final String BUNDLE_OPTIONS_LIST = "bundle.options.list";
    /**
     * Key under which onCreateDialog reads the title shown above the list.
     */
    public static final String BUNDLE_OPTIONS_TITLE = "bundle.options.selected";

    /**
     * Optional; when null, a pick still dismisses the dialog but reports nothing.
     */
    OnOptionSelected onOptionSelected;

    ArrayList<String> options = new ArrayList<>();
    Button btnCancel, btnOk;
    LinearLayout noResult;
    ListView optionsList;
    ProgressBar progressBar;
    String title;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Without arguments the list stays empty and the title null; with arguments the empty
        // default list is replaced by the stored one, so callers should put it under
        // BUNDLE_OPTIONS_LIST.
        Bundle bnd = getArguments();
        if (null != bnd) {
            options = bnd.getStringArrayList(BUNDLE_OPTIONS_LIST);
            title = bnd.getString(BUNDLE_OPTIONS_TITLE);
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_list);
        // The back key and outside touches do not close it, so only Cancel or choosing an item
        // does.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.getWindow().setWindowAnimations(
                R.style.NotificationDialogAnimation);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;

        optionsList = (ListView) dialog.findViewById(R.id.options_list);
        btnCancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);

        TextViewEvvirex titleView = (TextViewEvvirex) dialog
                .findViewById(R.id.dialog_options_title);
        titleView.setText(title);

        btnCancel.setOnClickListener(this);

        OptionsAdapter adapter = new OptionsAdapter(getActivity(), options);
        optionsList.setAdapter(adapter);

        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the same list handed to the adapter, so the reported string is
                // the row tapped; the listener runs before dismiss.
                if (onOptionSelected != null) {
                    onOptionSelected
                            .onSelected(options.get(position));
                }
                dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_btn_cancel:
                dismiss();
                break;

        }
    }

    public void setOnOptionSelected(OnOptionSelected onOptionSelected) {
        this.onOptionSelected = onOptionSelected;
    }

    public interface OnOptionSelected {
        void onSelected(String filter);
    }

}
