/*
 * Drop-down form field whose options come from the FieldModel's combo list. Both the adapter and
 * the index lookup read that list, so a stored value is matched to its position
 * case-insensitively. A blank selection counts as no value, which is how a mandatory combo fails
 * validation.
 */
package ws.evvirex.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import ws.evvirex.core.R;
import ws.evvirex.core.utils.Debug;

public class ComponentFieldCombo extends ComponentField {

    private LinearLayout rootView;
    private TextView textView;
    private Spinner spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.component_field_combo, container, false);

        textView = (TextView) rootView.findViewById(R.id.component_field_combo_label);
        spinner = (Spinner) rootView.findViewById(R.id.component_field_combo_spinner);

        if(type == ComponentField.TYPE_PERFIL) {
            spinner.setBackgroundResource(R.drawable.textfield_triangulo_escuro);

            textView.setTextColor(getResources().getColor(R.color.activity_perfil_meusdados_textview));
        }

        ArrayList<String> values = getFieldModel().getCombo();

        ArrayAdapter<String> adapter;
        // The row layout depends on the screen type. Drop-down rows always use the platform's
        // simple item.
        if (type == ComponentField.TYPE_PERFIL)
            adapter = new ArrayAdapter<String>(getActivity(), R.layout.activity_perfil_meusdados_spinner, values);
        else
            adapter = new ArrayAdapter<String>(getActivity(), R.layout.activity_cadastro_spinner, values);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        update();

        if(value != null)
            load();

        return rootView;
    }

    @Override
    public boolean isValid() {
        String value = getValue();
        boolean shouldValidate = getFieldModel().isMandatory();

        // Fails only when the selected text is blank. With options ["", "SP"] and the first row
        // selected, getValue returns null and the error reads "Por favor selecione um " followed
        // by the field name.
        if (shouldValidate && value == null) {
            validError = "Por favor selecione um " + getFieldModel().getName();

            return false;
        }

        return true;
    }

    @Override
    public void update() {
        textView.setText(fieldModel.getName());
    }

    public String getValue() {
        // With an empty option list, getSelectedItem returns null and toString throws.
        // Whitespace-only entries are treated like no selection.
        String v = spinner.getSelectedItem().toString();
        if (v.trim().length() <= 0) {
            v = null;
        }

        return v;
    }
    
    @Override
    public void load() {
        spinner.setSelection(getSpnStateIndex(value));
    }
    
    /**
     * Linear, case-insensitive search of the combo list. With options ["", "SP", "RJ"], "rj"
     * returns 2. A value not in the list returns 0, which selects the first option.
     */
    private int getSpnStateIndex(String valueToFind) {
        ArrayList<String> values = getFieldModel().getCombo();

        Debug.logString("" + values);
        Debug.logString("" + valueToFind);

        int index = 0;
        for (String currentString : values) {
            if (currentString.equalsIgnoreCase(valueToFind))
                return index;

            ++index;
        }
        return 0;
    }
}
