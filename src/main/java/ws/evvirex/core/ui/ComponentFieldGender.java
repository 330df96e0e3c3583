/*
 * Gender form field with a male and a female ImageButton. The buttons' selected state acts as a
 * two-way choice encoded as "M" or "F". Profile mode swaps in dark button images and a darker
 * label color.
 */
package ws.evvirex.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ws.evvirex.core.R;

public class ComponentFieldGender extends ComponentField {

    private LinearLayout rootView;
    private TextView textView;
    private ImageButton btMale, btFemale;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.component_field_gender, container, false);

        textView = (TextView) rootView.findViewById(R.id.component_field_gender_label);

        btMale = (ImageButton) rootView.findViewById(R.id.component_field_gender_male);
        btFemale = (ImageButton) rootView.findViewById(R.id.component_field_gender_female);

        if(type == ComponentField.TYPE_PERFIL) {
            btMale.setImageResource(R.drawable.bt_sex_masculino_escuro);
            btFemale.setImageResource(R.drawable.bt_sex_feminino_escuro);

            textView.setTextColor(getResources().getColor(R.color.activity_perfil_meusdados_textview));
        }

        // Each click selects its own button and clears the other. This keeps at most one selected,
        // which getValue relies on.
        btMale.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btMale.setSelected(true);
                btFemale.setSelected(false);
            }
        });

        btFemale.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btFemale.setSelected(true);
                btMale.setSelected(false);
            }
        });

        update();

        if(value != null)
            load();

        return rootView;
    }

    @Override
    public boolean isValid() {
        String value = getValue();
        boolean shouldValidate = getFieldModel().isMandatory();

        // A mandatory field fails while neither button is selected. An optional field passes even
        // with no choice.
        if (shouldValidate && value == null) {
            validError = "Por favor selecione masculino ou feminino.";

            return false;
        }

        return true;
    }

    @Override
    public void update() {
        textView.setText(fieldModel.getName());
    }

    public String getValue() {
        // Male is checked first, so if both buttons were selected the result would be "M". If
        // neither is selected, the result is null.
        return btMale.isSelected() ? "M" : btFemale.isSelected() ? "F" : null;
    }

    @Override
    public void load() {
        // Only sets a button, never clears the other. A value other than "M" or "F" leaves both
        // unselected.
        if(value.equals("M"))
            btMale.setSelected(true);
        else if(value.equals("F"))
            btFemale.setSelected(true);
    }
}
