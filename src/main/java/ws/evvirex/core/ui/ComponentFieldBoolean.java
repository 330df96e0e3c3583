/*
 * Yes/no form field shown as a label and a ToggleButton. Its value is encoded as "Y" or "N". type
 * picks the label color and the colors the button takes when clicked.
 */
package ws.evvirex.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ws.evvirex.core.R;

public class ComponentFieldBoolean extends ComponentField {

    private LinearLayout rootView;
    private TextView textView;
    private ToggleButton toggleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.component_field_boolean, container, false);

        textView = (TextView) rootView.findViewById(R.id.component_field_boolean_label);

        toggleButton = (ToggleButton) rootView.findViewById(R.id.component_field_boolean_toggle);

        // Only the profile screen recolors the label. The signup screen keeps the layout's color.
        if (type == ComponentField.TYPE_PERFIL)
            textView.setTextColor(getResources().getColor(R.color.activity_perfil_meusdados_textview));

        // Colors are applied only on a user click. setChecked in load() does not fire an
        // OnClickListener, so a loaded "Y" shows the checked state without the click colors until
        // the button is tapped.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean on = ((ToggleButton) v).isChecked();

                if(type == ComponentField.TYPE_CADASTRO) {
                    if (on) {
                        toggleButton.setTextColor(getResources().getColor(R.color.activity_cadastro_boolean_true_text));
                        toggleButton.setBackgroundColor(getResources().getColor(R.color.activity_cadastro_boolean_true_bg));

                    } else {
                        toggleButton.setTextColor(getResources().getColor(R.color.activity_cadastro_boolean_false_text));
                        toggleButton.setBackgroundColor(getResources().getColor(R.color.activity_cadastro_boolean_false_bg));
                    }

                } else if(type == ComponentField.TYPE_PERFIL) {
                    if (on) {
                        toggleButton.setTextColor(getResources().getColor(R.color.activity_perfil_meusdados_boolean_true_text));
                        toggleButton.setBackgroundColor(getResources().getColor(R.color.activity_perfil_meusdados_boolean_true_bg));

                    } else {
                        toggleButton.setTextColor(getResources().getColor(R.color.activity_perfil_meusdados_boolean_false_text));
                        toggleButton.setBackgroundColor(getResources().getColor(R.color.activity_perfil_meusdados_boolean_false_bg));
                    }
                }

            }
        });
        // update() must run after the views are found, because it writes to textView. load() is
        // guarded because it calls value.equals.
        update();

        if(value != null)
            load();

        return rootView;
    }

    @Override
    public void update() {
        textView.setText(fieldModel.getName());
    }

    @Override
    public String getValue() {
        boolean on = toggleButton.isChecked();

        // Always "Y" or "N", never null. A mandatory boolean therefore always passes, since
        // isValid keeps the base default of true.
        return on ? "Y" : "N";
    }

    @Override
    public void load() {
        // Only an exact "Y" checks the toggle. "N", "y" or any other text leave it in the layout's
        // default state.
        if(value.equals("Y"))
            toggleButton.setChecked(true);
    }
}
