/*
 * Base fragment for one form field described by a FieldModel. A value set with setValue before the
 * view exists is shown by the subclass's load() during onCreateView. type selects the signup
 * (TYPE_CADASTRO) or profile (TYPE_PERFIL) styling. Subclasses override update, load, getValue and
 * isValid, and after a failed isValid, validError holds the message to show.
 */
package ws.evvirex.core.ui;

import android.support.v4.app.Fragment;

import ws.evvirex.core.model.FieldModel;

public class ComponentField extends Fragment {
	
	public static final int TYPE_CADASTRO = 1;
	public static final int TYPE_PERFIL = 2;

	protected FieldModel fieldModel;
	protected String validError;
	/**
	 * Holds the stored value that load() displays, not the current input. getValue below returns
	 * null no matter what was set here.
	 */
	protected String value;
	protected int type;

	public FieldModel getFieldModel() {
		return fieldModel;
	}

	public void setFieldModel(FieldModel fieldModel) {
		this.fieldModel = fieldModel;
	}

	public String getValidError() {
		return validError;
	}

	public void setValidError(String validError) {
		this.validError = validError;
	}

	public void update() {};

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isValid() { return true; }

	public String getValue() { return null; }

	public void setValue(String value) {
		this.value = value;
	}
	
	public void load() {}
}
