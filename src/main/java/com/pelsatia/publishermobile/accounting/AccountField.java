package com.pelsatia.publishermobile.accounting;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Accounting field represents the object/element parsed from the settings XML
 */
public abstract class AccountField {
	/**
	 * Field types
	 */
	public enum FieldType {
		TEXT, ENUM, PASSWORD
	}

	/**
	 * Children types
	 */
	public enum ChildType {
		ENUM, HASH, TEXT
	}

	/**
	 * A selectable child (option) of a field
	 */
	public static class FieldChild {

		public String id, caption;
		public String dependsOn;
		public ChildType type;
	}

	// tells if field should be validated
	private boolean _required = false;
	// children of this field
	private List<FieldChild> _children;
	// selected child of this field
	private FieldChild _selectedChild;

	// tells if field value passed validation
	private boolean _validated;
	// tells if validation has been run on this field, used for red flagging
	private boolean _validationRunned;

	// caption of the field
	private String _caption;
	// id of the field
	private String _id;

	// the field this field depends upon
	private AccountField _dependsOn;

	/**
	 * Constructor for account field
	 * 
	 * @param id
	 *            - field id
	 * @param caption
	 *            - field caption
	 * @param required
	 *            - tells if the field value should be validated
	 * @param dependsOn
	 *            - parent field this field depends upon
	 */
	AccountField(String id, String caption, boolean required, AccountField dependsOn) {
		this._id = id;
		this._caption = caption;
		this._required = required;
		// Null for a field that depends on nothing.
		this._dependsOn = dependsOn;

		// instantiate the list of children keys
		this._children = new ArrayList<FieldChild>();
		// per default nothing has been selected so far
		this._selectedChild = null;
	}

	public String getId() {
		return _id;
	}

	public String getCaption() {
		return _caption;
	}

	public boolean isRequired() {
		return _required;
	}

	/**
	 * Returns the parent field this field depends upon
	 */
	public AccountField parent() {
		return this._dependsOn;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AccountField) {
			AccountField f = (AccountField) obj;
			return this._id.equals(f._id) && this._caption.equals(f._caption);
		}

		return false;
	}

	/**
	 * Returns the list of all children keys
	 * 
	 * @return all children possible for field values
	 */
	public List<FieldChild> getAllChildren() {
		// Returns the live list, not a copy; changes made by callers alter this field's options.
		return this._children;
	}

	/**
	 * Method returns the list of children that depend on the selected value of
	 * the parent field
	 * 
	 * @return the children of this field matching the parent's selection, all
	 *         children if there is no parent or no selection, or null if the
	 *         parent's selected child has no id
	 */
	public List<FieldChild> getParentDependentChildren() {
		// if current field does not depend on anything or parent has nothing
		// selected
		if (this._dependsOn == null || this._dependsOn.getSelectedChild() == null) {
			// then this field should contain all options in its children list
			return this._children;
		} else {
			// check if the parent's selected option has an id
			if (this._dependsOn.getSelectedChild().id == null) {
				// Returns null here rather than an empty list, so callers must handle null as well
				// as an empty list.
				return null;
			} else {
				// return the children of this field that either have no
				// dependency or depend on the parent's selected option
				if (this._children == null) {
					return null;
				}
				String selectedChildId = this._dependsOn.getSelectedChild().id;
				List<FieldChild> result = new ArrayList<AccountField.FieldChild>();

				for (FieldChild child : this._children) {
					// Example: if the parent's selected id is "A", children with dependsOn null or
					// "A" are kept and those with "B" are dropped.
					if (child.dependsOn == null || selectedChildId.equals(child.dependsOn)) {
						result.add(child);
					}
				}
				return result;
			}
		}

	}

	/**
	 * Add a new child
	 * 
	 * @param value
	 *            the new child
	 */
	void AddChild(FieldChild value) {
		// Keeps insertion order and does not reject duplicates.
		this._children.add(value);
	}

	/**
	 * Loads all children of the current field from metadata
	 * 
	 * @param metadata
	 *            - metadata containing the list of all possible keys and values
	 */
	abstract void loadFromMetadata(Node metadata);

	public abstract FieldType getFieldType();

	public FieldChild getSelectedChild() {
		return _selectedChild;
	}

	public void setSelectedChild(FieldChild selectedChild) {
		this._selectedChild = selectedChild;
	}

	public boolean isValidated() {
		return _validated;
	}

	public void setValidated(boolean validated) {
		this._validated = validated;
	}

	public boolean isWasValidationRunned() {
		return _validationRunned;
	}

	public void setWasValidationRunned(boolean validationRunned) {
		this._validationRunned = validationRunned;
	}

	/**
	 * Only required fields are flagged, and only after validation has run and failed; an
	 * unvalidated field is never flagged.
	 */
	public boolean shouldRedFlagField() {
		if (this._required && _validationRunned && !_validated) {
			return true;
		}
		return false;
	}
}
