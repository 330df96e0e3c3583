/*
 * Free-text form field driven by the FieldModel's max size, mask and validation name. onCreateView
 * sets the length filter, the optional text-change masks and the keyboard input type. Then update
 * applies label, default text and enabled state, and load shows any stored value. isValid checks
 * the raw text, while getValue returns it with CPF and phone punctuation removed, or null when
 * empty.
 */
package ws.evvirex.core.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import ws.evvirex.core.R;
import ws.evvirex.core.utils.Mask;
import ws.evvirex.core.utils.Validator;

public class ComponentFieldString extends ComponentField {

    private LinearLayout rootView;
    private TextView textView;
    private EditText editText;
    private String editTextDefaultValue;
    /**
     * Boxed so that null means the enabled state is left to the layout and the profile rule.
     */
    private Boolean editTextDefaultState;

    public String getEditTextDefaultValue() {
        return editTextDefaultValue;
    }

    public Boolean getEditTextDefaultState() {
        return editTextDefaultState;
    }

    public void setEditTextDefaultState(Boolean editTextDefaultState) {
        this.editTextDefaultState = editTextDefaultState;
    }

    public void setEditTextDefaultValue(String editTextDefaultValue) {
        this.editTextDefaultValue = editTextDefaultValue;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    /**
     * Empty text gives null. CPF values lose dots and hyphens ("123.456.789-00" becomes
     * "12345678900"), and phone values lose spaces and hyphens. getValidation is called with
     * equals, so it must not return null.
     */
    public String getValue() {
        String value = editText.getText().toString();
        if(value != null && value.length() > 0) {
            String validation = getFieldModel().getValidation();
            if(validation.equals("cpf"))
                value = value.replace(".", "").replace("-", "");
            else if(validation.equals("phone"))
                value = value.replace(" ", "").replace("-", "");

        } else
            value = null;

        return value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.component_field_text, container, false);

        textView = (TextView) rootView.findViewById(R.id.component_field_text_textview);

        editText = (EditText) rootView.findViewById(R.id.component_field_text_edittext);
        if(type == ComponentField.TYPE_PERFIL) {
            editText.setBackgroundResource(R.drawable.textfield_cadastro_escuro);

            textView.setTextColor(getResources().getColor(R.color.activity_perfil_meusdados_textview));
            editText.setTextColor(getResources().getColor(R.color.textedit_escuro));
        }

        // Caps the typed text, mask characters included, at the field's max size.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getFieldModel().getMaxSize())});

        String mask = getFieldModel().getMask();

        if (!mask.isEmpty()) {
            // The split uses the regex "[|]" because a bare "|" in a regular expression means
            // alternation, not a literal pipe. Several alternative masks are then passed to
            // Mask.insert as a list.
            if (mask.contains("|")) {
                final String[] masksSplit = mask.split("[|]");

                final List<String> masks = Arrays.asList(masksSplit);

                editText.addTextChangedListener(Mask.insert(masks, editText));
            } else {
                editText.addTextChangedListener(Mask.insert(mask, editText));
            }
        }

        String validation = getFieldModel().getValidation();

        if(validation.equals("name"))
            editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        else if(validation.equals("email"))
            editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        else if(validation.equals("phone"))
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        else if(validation.equals("cpf"))
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        else if(validation.equals("date"))
            editText.setInputType(InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE);
        else if(validation.equals("password")) {
            // The transformation method hides the typed characters. The input type alone only
            // selects the password keyboard variant.
            editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        } else
            editText.setInputType(InputType.TYPE_CLASS_TEXT);

        update();

        // Runs after update(), so a stored value replaces any editTextDefaultValue text.
        if(value != null)
            load();

        return rootView;
    }

    @Override
    public void update() {
        textView.setText(fieldModel.getName());

        // Defaults are applied first. On the profile screen, isEditProfile then overrides any
        // default enabled state.
        if (editTextDefaultState != null)
            editText.setEnabled(editTextDefaultState);
        if (editTextDefaultValue != null)
            editText.setText(editTextDefaultValue);

        if(type == ComponentField.TYPE_PERFIL)
            editText.setEnabled(getFieldModel().isEditProfile());
    }

    @Override
    public boolean isValid() {
        String validation = getFieldModel().getValidation();
        String value = editText.getText().toString();
        // An empty optional field skips all checks. Once text is entered, it is checked even if
        // optional.
        boolean shouldValidate = value.length() > 0 || getFieldModel().isMandatory();

        int minSize = getFieldModel().getMinSize();
        int maxSize = getFieldModel().getMaxSize();

        if (shouldValidate) {
            if (validation.equals("name")) {
                // validError is set before the result is known. It only matters to callers when
                // false is returned.
                validError = "Preencha nome e sobrenome.";

                return (Validator.validaNome(value) && value.length() >= minSize && value.length() <= maxSize);

            } else if (validation.equals("email")) {
                validError = "Preencha um email válido.";

                return (Validator.validaEmail(value) && value.length() >= minSize && value.length() <= maxSize);

            } else if (validation.equals("phone")) {
                validError = "Preencha um telefone válido.";

                return (Validator.validaTelefone(value) && value.length() >= minSize && value.length() <= maxSize);

            } else if (validation.equals("cpf")) {
                validError = "Preencha um CPF válido.";

                // Length is measured on the raw, masked text. "123.456.789-00" counts as 14
                // characters against min and max, not the 11 that getValue returns.
                return (Validator.validaCPF(value) && value.length() >= minSize && value.length() <= maxSize);

            } else if (validation.equals("date")) {
                validError = "Preencha uma data de nascimento válida.";

                return (Validator.validaData(value) && value.length() >= minSize && value.length() <= maxSize);

            } else if (validation.equals("password")) {
                validError = "Preencha uma senha de pelo menos " + minSize + " dígitos.";

                // Only the minimum size is checked for passwords here, not maxSize. Any validation
                // name not listed falls through to true.
                return Validator.validaSenha(value, minSize);
            }
        }

        return true;
    }

    @Override
    public void load() {
        editText.setText(value);
    }
}
