package com.pelsatia.publishermobile.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pelsatia.publishermobile.AccountAdapter;
import com.pelsatia.publishermobile.AccountDetailsAdaptor;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.accounting.AccountField;
import com.pelsatia.publishermobile.accounting.AccountingFieldsListener;
import com.pelsatia.publishermobile.helpers.LayoutFactory;
import com.pelsatia.publishermobile.helpers.ResHelper;
import com.pelsatia.publishermobile.models.AccountController;
import com.pelsatia.publishermobile.models.Printer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog for entering accounting values before printing. The main field list and a detail list of
 * choices sit side by side in a horizontal scroll view, and switching between them scrolls by one
 * list width.
 */
public class OPMAccountDialog extends OPMDialogFragmentAbstract implements AccountingFieldsListener, SearchView.OnQueryTextListener {
	/**
	 * Set in onCreate so listeners and other classes can reach the live dialog. It is null until
	 * the first dialog is created.
	 */
	private static OPMAccountDialog _instance;
	private HashMap<String, String> _accountValues;
	private AccountController _accountingController;
	/**
	 * The print and skip listeners are static and are only read in onCreateView, so they must be
	 * set before the view is created. Setting them later does not change buttons that already
	 * exist.
	 */
	private static View.OnClickListener _printButtonListner;
	private static View.OnClickListener _skipButtonListner;
	private boolean _fullScreen;
	private boolean _isDetailsViewVisible;
	private SearchView _searchView;

	private LinearLayout _containerView = null;
	private ListView _accountViewList = null;
	private ListView _detailsViewList = null;
	private HorizontalScrollView _accountScrollView = null;
	private int _viewWidth = 0;
	private boolean _isScrolling = false;

	public static OPMAccountDialog getInstance() {
		return _instance;
	}

	/**
	 * Returns the controller's own values map rather than a copy, or null if no dialog has been
	 * created.
	 */
	public static HashMap<String, String> getCurrentAccountValues() {
		if (_instance != null) {
			return _instance._accountValues;
		} else
			return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back press and outside taps cannot dismiss the dialog. The close button is the only path
		// out, and it runs doOnCloseDialog first.
		setCancelable(false);

		// Initialize accounting controller.
		_accountingController = Printer.getCurrentAccountingController();
		// This is the same map object the controller holds, so writes here are visible to the
		// controller.
		_accountValues = _accountingController.accountValues;
		// Unregistered again in doOnCloseDialog.
		_accountingController.setOnPropertiesChangedListener(this);

		// Set the instance for static reference.
		synchronized (OPMAccountDialog.class) {
			_instance = this;
		}
		
		// Should we make this dialog full screen?
		this._fullScreen = LayoutFactory.shouldBeFullScreen(getActivity());
		
		if (this._fullScreen) {
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light);
		} else {
			// A theme of 0 keeps the default dialog theme for the no-title style.
			setStyle(STYLE_NO_TITLE, 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no inflater the container is returned as is, and no lists or listeners are set up.
		if (inflater != null) {
			_containerView = (LinearLayout) inflater.inflate(R.layout.accounting, container, false);
			_accountViewList = (ListView) _containerView.findViewById(R.id.account_list);
			_detailsViewList = (ListView) _containerView.findViewById(R.id.account_detail_list);
			_accountScrollView = (HorizontalScrollView) _containerView.findViewById(R.id.account_scroll_container);

			_containerView.findViewById(R.id.printerAccountX).setOnClickListener(closeClick);
			_containerView.findViewById(R.id.printerAccountX).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);
			_containerView.findViewById(R.id.backAccount).setOnClickListener(backClick);
			_containerView.findViewById(R.id.backAccount).setOnTouchListener(ResHelper.darkenTouchAnimatorListener);

			Button printButton = (Button) _containerView.findViewById(R.id.accountPrintButton);
			printButton.setOnClickListener(_printButtonListner);

			Button skipButton = (Button) _containerView.findViewById(R.id.accountSkipButton);
			skipButton.setOnClickListener(_skipButtonListner);

			Button jobsAccountButton = (Button) _containerView.findViewById(R.id.accountSkipButton);
			jobsAccountButton.setOnClickListener(_skipButtonListner);

			_detailsViewList.setTextFilterEnabled(true);

			// Block manual scrolling; the views are switched programmatically
			_accountScrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return true;
				}
			});

			setUpView();
			return _containerView;
		} else
			return container;
	}

	// Setup the accounting view to display current list of fields.
	private void setUpView() {
		// If there are accounting fields...
		if (this._accountingController.getAcountingFields(null) != null && this._accountingController.getAcountingFields(null).size() > 0) {
			// In full screen each list is exactly the screen width, so a scroll by one width shows
			// only the other list. For example, on a screen 1080 px wide, scrolling by 1080
			// switches lists.
			if (LayoutFactory.shouldBeFullScreen(getActivity())) {
				// Get screen width
				int width = LayoutFactory.getMetrics(getActivity()).widthPixels;
				// Set the width of the main account view
				ViewGroup.LayoutParams params = this._accountViewList.getLayoutParams();
				params.width = width;
				this._accountViewList.setLayoutParams(params);

				// Set the width of the detail view
				params = this._detailsViewList.getLayoutParams();
				params.width = width;
				this._detailsViewList.setLayoutParams(params);
			}

			// Setup account adapter
			final AccountAdapter accountAdapter = new AccountAdapter(getActivity(), R.layout.account_item, this._accountingController.getAcountingFields(null), _accountValues);

			this._accountViewList.setAdapter(accountAdapter);
			// This is 0 before the first layout pass, so switchToDialog reads the width again.
			this._viewWidth = this._accountViewList.getWidth();
		}
	}

	View.OnClickListener closeClick = new View.OnClickListener() {
		// Close the accounting window and show the printer view.
		public void onClick(View view) {
			// Close taps are ignored while a view switch is running.
			if (_isScrolling) {
				return;
			}

			// Unregister the listener and reset the validation flags before dismissing.
			OPMAccountDialog.getInstance().doOnCloseDialog();
			OPMAccountDialog.this.dismiss();
		}
	};

	View.OnClickListener backClick = new View.OnClickListener() {
		// Shift back to the list of account fields.
		public void onClick(View view) {
			if (OPMAccountDialog.getInstance() != null) {
				OPMAccountDialog.getInstance().switchToDialog(null);
			}
		}
	};

	/**
	 * Shift between the accounting list views (main vs detail)
	 */
	public void switchToDialog(AccountField accountField) {
		// Guards against re-entry. The flag is set and cleared within this one call.
		if (_isScrolling) {
			return;
		}

		_isScrolling = true;
		this._searchView = (SearchView) _containerView.findViewById(R.id.searchAccount);
		// The scroll distance is the current width of one list.
		_viewWidth = _accountViewList.getWidth();

		// If the accounting fields list is intended to be visible...
		if (accountField == null) {
			// Hide the soft keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

			// Shift the viewport back to the list of accounting fields
			_accountScrollView.smoothScrollBy(-_viewWidth, 0);
			_isDetailsViewVisible = false;
			// Focus the field selection view, so that user-actions do not raise
			// the keyboard
			_containerView.findViewById(R.id.printerAccountContainer).requestFocus();

			// If the search bar instance is present...
			if (_searchView != null) {
				// Setup search view.
				setupSearchView(null);

				// Clear contents
				_searchView.setQuery("", false);
				_searchView.setIconified(true);
				_searchView.clearFocus(); // Collapse.
				// Clear the active filter
				_detailsViewList.clearTextFilter();
			}
			// ... the accounting field needs to be shown.
		} else {
			// Set title.
			TextView nameTitle = (TextView) _containerView.findViewById(R.id.accountDetailsNameTitle);
			nameTitle.setText(accountField.getCaption());

			// Setup details adapter
			List<String> captions = new ArrayList<String>();
			for (AccountField.FieldChild child : accountField.getParentDependentChildren()) {
				captions.add(child.caption);
			}
      
			// selectedValues is keyed by field caption and holds the index of the selected child
			// among all children; the list shows only the dependent ones, so it is mapped by caption.
			Integer selectedIndex = this._accountingController.selectedValues.get(accountField.getCaption());
			if (selectedIndex != null && selectedIndex >= 0)
				selectedIndex = captions.indexOf(accountField.getAllChildren().get(selectedIndex).caption);
			final AccountDetailsAdaptor detailsAdapter = new AccountDetailsAdaptor(getActivity(), R.layout.accounting_details_item, captions, selectedIndex);

			_detailsViewList.setAdapter(detailsAdapter);
			// A new listener is attached each time, bound to the field being shown.
			_detailsViewList.setOnItemClickListener(new DetailListOnItemClickListner(accountField));

			// Setup search view.
			_detailsViewList.setTextFilterEnabled(true);
			// This dialog receives query changes and filters the detail list.
			setupSearchView(this);

			// Transition the view
			_accountScrollView.smoothScrollBy(_viewWidth, 0);

			_isDetailsViewVisible = true;
		}

		// Clear the scrolling status flag
		_isScrolling = false;
	}

	// Returns true if the view is in transition, else false
	public boolean isScrolling() {
		return _isScrolling;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
	}

	/**
	 * Resets the related components back to their original state and clears
	 * booleans back to default state
	 */
	public void doOnCloseDialog() {
		// Stops onFieldsChanged updates after close.
		_accountingController.setOnPropertiesChangedListener(null);
		clearWasValidatedRunned();
	}

	// When the dialog controller says the state of the fields has changed,
	// update the view
	@Override
	public void onFieldsChanged(List<AccountField> accountFields) {
		// Reads the controller's fields rather than the argument. Only ENUM fields are mirrored
		// into the values map.
		for (AccountField accountField : this._accountingController.getAcountingFields(null)) {
			if (accountField.getFieldType().equals(AccountField.FieldType.ENUM)) {
				if (accountField.getSelectedChild() == null) {
					// No selection is stored as an empty value, with index -1 in selectedValues.
					this._accountValues.put(accountField.getId(), "");
					this._accountingController.selectedValues.put(accountField.getCaption(), -1);
				} else {
					this._accountValues.put(accountField.getId(), accountField.getSelectedChild().id);
				}
			}
		}

		final AccountAdapter adapter = new AccountAdapter(getActivity(), R.layout.account_item, this._accountingController.getAcountingFields(null), _accountValues);

		// Posting makes the adapter swap run on the list's UI thread, whatever thread the
		// controller calls from.
		this._accountViewList.post(new Runnable() {
			@Override
			public void run() {
				OPMAccountDialog.this._accountViewList.setAdapter(adapter);
			}
		});
	}

	public void setOnClickPrintButtonListner(View.OnClickListener listener) {
		_printButtonListner = listener;
	}

	public void setOnClickSkipButtonListner(View.OnClickListener listener) {
		_skipButtonListner = listener;
	}

	// Mark all of the account fields as not validated
	private void clearWasValidatedRunned() {
		for (AccountField current : this.getAccountFields()) {
			current.setWasValidationRunned(false);
		}
	}

	/**
	 * The list's adapter is wrapped in HeaderViewListAdapter when it has header or footer views.
	 * Either way an AccountAdapter is underneath once setUpView has set one; before that, as with
	 * no accounting fields, the list is empty.
	 */
	private List<AccountField> getAccountFields() {
		ListAdapter listAdapter = this._accountViewList.getAdapter();
		AccountAdapter adapter = (listAdapter instanceof HeaderViewListAdapter) ? (AccountAdapter) ((HeaderViewListAdapter) listAdapter)
				.getWrappedAdapter() : (AccountAdapter) this._accountViewList
				.getAdapter();
		List<AccountField> accountFields = adapter == null ? new ArrayList<AccountField>() : adapter.getFields();
		return accountFields;
	}

	/**
	 * Validate the account fields and return true if they are all in a valid
	 * state
	 */
	public boolean isInputValid(AccountField fieldToValidate) {
		List<AccountField> fields = null;
		if (fieldToValidate == null) {
			fields = this.getAccountFields();
		} else {
			fields = new ArrayList<AccountField>();
			fields.add(fieldToValidate);
		}

		int firstErrorFiledPosition = -1;
		boolean valid = true;
		int position = 0;
		for (; position < fields.size(); position++) {
			AccountField field = fields.get(position);
			// The field's row in the list, also when a single field is validated.
			int row = this.getAccountFields().indexOf(field);
			String accountFieldValue = this._accountValues.get(field.getId());

			// Run validation on the field.
			field.setWasValidationRunned(true);

			boolean shouldShowRed = false;

			// A required non-ENUM field with an empty value is invalid. isEmpty also covers null.
			if (!field.getFieldType().equals(AccountField.FieldType.ENUM) && (accountFieldValue == null || TextUtils.isEmpty(accountFieldValue)) && field.isRequired()) {
				// If the value for this accounting field is empty...
				if (firstErrorFiledPosition == -1) {
					firstErrorFiledPosition = row;
				}

				shouldShowRed = true;
				handleInvalidEvent(row);
				field.setValidated(false);
			} else if ((field.getFieldType().equals(AccountField.FieldType.ENUM)) && (field.getSelectedChild() == null) && field.isRequired()) {
				if (firstErrorFiledPosition == -1)
					firstErrorFiledPosition = row;

				shouldShowRed = true;
				handleInvalidEvent(row);
				field.setValidated(false);
			} else {
				// The mandatory field is filled out, so ensure each of its
				// children are valid.
				if (field.parent() != null && field.parent().getSelectedChild() != null) {
					String activeValId = field.parent().getSelectedChild().id;
					List<AccountField.FieldChild> allChildren = field.getAllChildren();
					// For each child...
					for (AccountField.FieldChild child : allChildren) {
						// If this child's identifier matches the active one...
						if (child.id.equalsIgnoreCase(activeValId)) {
							// If this field is of type Hash and is invalid...
							if (child.type.equals(AccountField.ChildType.HASH) && !AccountController.checkPinHash(accountFieldValue, child.caption)) {
								// This field is invalid
								firstErrorFiledPosition = (firstErrorFiledPosition == -1) ? row : firstErrorFiledPosition;
								valid = false;
								shouldShowRed = true;
								handleInvalidEvent(row);
								field.setValidated(false);
							} else {
								// This field is valid
								if (field.isRequired()) {
									field.setValidated(true);
									handleValidEvent(row);
								}
							}
						} else {
							// Another child leaves a failed PIN check of the active one standing.
							if (field.isRequired() && !shouldShowRed) {
								field.setValidated(true);
								handleValidEvent(row);
							}
						}
					}
				} else {
					// This field is valid
					if (field.isRequired()) {
						field.setValidated(true);
						handleValidEvent(row);
					}
				}
			}

			// Any red marker makes the whole result invalid.
			if (shouldShowRed) {
				valid = false;
			}
		}

		// Focus moves to the first invalid row, row 0 included.
		if (firstErrorFiledPosition >= 0) {
			requestFocusForPosition(firstErrorFiledPosition);
		}

		return valid;
	}

	// Show the valid marker for a field
	private void handleValidEvent(final int positionInListView) {
		// get view for account list
		if (_accountViewList == null) {
			_accountViewList = (ListView) _accountViewList.findViewById(R.id.account_list);
		}

		// The first post scrolls the row into view. The nested post waits for the layout, so the
		// visible positions reflect that scroll.
		_accountViewList.post(new Runnable() {
			public void run() {
				_accountViewList.setSelection(positionInListView);
				_accountViewList.post(new Runnable() {
					@Override
					public void run() {
						// Get index on screen
						int indexOnTheScreen = _accountViewList.getFirstVisiblePosition() - _accountViewList.getHeaderViewsCount();

						// Rows scrolled off screen have no child view, so they cannot be marked.
						if ((positionInListView - indexOnTheScreen) < 0 || (positionInListView - indexOnTheScreen) >= _accountViewList.getChildCount()) {
							Log.w("OPMAccountDialog", "Unable to get view for desired position, because it's not being displayed on screen.");
						} else {
							View requestedView = _accountViewList.getChildAt(positionInListView - indexOnTheScreen);
							EditText editText = (EditText) requestedView.findViewById(R.id.accounting_edit_field);
							ImageView attentionSign = (ImageView) requestedView.findViewById(R.id.accounting_sphere);
							attentionSign.setVisibility(View.VISIBLE);
							attentionSign.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.sphere));
							// A null background removes any error border.
							editText.setBackgroundDrawable(null);
						}
					}
				});
			}
		});
	}

	// Show a sphere with an exclamation point for a field at the indicated
	// index on the view.
	private void handleInvalidEvent(final int positionInListView) {
		// get view for account list
		if (_accountViewList == null) {
			try {
				_accountViewList = (ListView) _accountViewList.findViewById(R.id.account_list);
			} catch (NullPointerException ex) {
				Log.e("DVA:", "Cannot get accounts");
				return;
			}
		}

		_accountViewList.post(new Runnable() {
			public void run() {
				_accountViewList.setSelection(positionInListView);
				_accountViewList.post(new Runnable() {
					@Override
					public void run() {
						// Shift the view to accommodate the edit view, if
						// necessary
						if (_isDetailsViewVisible) {
							switchToDialog(null);
						}

						// Get index on screen
						int indexOnTheScreen = _accountViewList.getFirstVisiblePosition() - _accountViewList.getHeaderViewsCount();

						if ((positionInListView - indexOnTheScreen) < 0 || (positionInListView - indexOnTheScreen) >= _accountViewList.getChildCount()) {
							Log.w("OPMAccountDialog", "Unable to get view for desired position, because it's not being displayed on screen.");
						} else {
							// Get the view and highlight an error
							View requestedView = _accountViewList.getChildAt(positionInListView - indexOnTheScreen);
							EditText editText = (EditText) requestedView.findViewById(R.id.accounting_edit_field);
							ImageView attentionSign = (ImageView) requestedView.findViewById(R.id.accounting_sphere);
							attentionSign.setVisibility(View.VISIBLE);
							attentionSign.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.sphere_attention));
							editText.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.border_error));
						}
					}
				});
			}
		});
	}

	// Request focus on the Edit View for the indicated list item.
	private void requestFocusForPosition(final int positionInListView) {
		if (_accountViewList == null) {
			_accountViewList = (ListView) _accountViewList.findViewById(R.id.account_list);
		}

		_accountViewList.post(new Runnable() {
			public void run() {
				_accountViewList.setSelection(positionInListView);
				// The 250 ms delay gives the selection and view switch time to settle before focus
				// is requested.
				_accountViewList.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Shift the view to accommodate the edit view, if
						// necessary
						if (_isDetailsViewVisible) {
							switchToDialog(null);
						}

						// Get index on screen
						int indexOnTheScreen = _accountViewList.getFirstVisiblePosition() - _accountViewList.getHeaderViewsCount();

						if ((positionInListView - indexOnTheScreen) < 0 || (positionInListView - indexOnTheScreen) >= _accountViewList.getChildCount()) {
							Log.w("OPMAccountDialog", "Unable to get view for desired position, because it's not being displayed on screen.");
						} else {
							// Get the requested view and request focus on its
							// Edit view.
							View requestedView = _accountViewList.getChildAt(positionInListView - indexOnTheScreen);
							EditText editText = (EditText) requestedView.findViewById(R.id.accounting_edit_field);
							editText.requestFocus();
						}
					}
				}, 250);
			}
		});
	}

	/**
	 * Passing null detaches the listener.
	 */
	private void setupSearchView(SearchView.OnQueryTextListener listener) {
		_searchView.setOnQueryTextListener(listener);
	}

	/**
	 * Called when the search value changes
	 */
	@Override
	public boolean onQueryTextChange(String newValue) {
		// An empty query removes the filter and shows all choices.
		if (TextUtils.isEmpty(newValue)) {
			_detailsViewList.clearTextFilter();
		} else {
			_detailsViewList.setFilterText(newValue.toString());
		}

		return true;
	}

	/**
	 * Unsupported, so we do nothing
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true marks the submit as handled, so SearchView takes no default action.
		return true;
	}

	/*
	 * Handler for when a list item is clicked in the detail accounting list
	 * view.
	 */
	class DetailListOnItemClickListner implements AdapterView.OnItemClickListener {
		AccountField _accountingField = null;

		public DetailListOnItemClickListner(AccountField field) {
			this._accountingField = field;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View clickedView,
				int position, long id) {
			// Taps are ignored while a view switch is running.
			if (_isScrolling) {
				return;
			} else if (OPMAccountDialog.getInstance() != null) {
				// Select the new child
				String captionValue = _detailsViewList.getItemAtPosition(position).toString();
				// With a filter active, the click position refers to the filtered list, so the
				// caption is mapped back to an index in getAllChildren.
				_accountingController.selectChild(this._accountingField, this._accountingField.getAllChildren().get(this.getIndexOfChildWithCaption(captionValue)));

				// Move back to the accounting fields list view
				OPMAccountDialog.getInstance().switchToDialog(null);

				// Validate the field that was just filled-out
				String fieldName = ((TextView) _containerView.findViewById(R.id.accountDetailsNameTitle)).getText().toString();
				OPMAccountDialog.getInstance().isInputValid(this._accountingField);

				// Update the "selected values" map with the index of the
				// selected child
				_accountingController.selectedValues.put(fieldName, this.getIndexOfChildWithCaption(_detailsViewList.getItemAtPosition(position).toString()));
			}
		}

		/**
		 * Captions are compared case-insensitively. If no caption matches, this falls back to
		 * index 0, the first child.
		 */
		private int getIndexOfChildWithCaption(String caption) {
			List<AccountField.FieldChild> allChildren = _accountingField.getAllChildren();
			int index = 0;
			for (; index < allChildren.size(); index++) {
				AccountField.FieldChild child = allChildren.get(index);
				if (child.caption.equalsIgnoreCase(caption)) {
					return index;
				}
			}

			return 0;
		}
	}
}
