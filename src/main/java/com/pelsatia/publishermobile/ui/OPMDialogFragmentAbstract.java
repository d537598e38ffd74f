package com.pelsatia.publishermobile.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.concurrent.Semaphore;

/**
 * One permit is shared by all subclasses, so only one of these dialogs can be shown at a time
 * across all types.
 */
public abstract class OPMDialogFragmentAbstract extends DialogFragment {
	
	private final static Semaphore _openDialogSemaphore = new Semaphore(1);

	// A dialog restored after its activity was recreated is shown without show(), and its
	// predecessor releases the permit when its dismissal, posted at teardown, arrives. The permit
	// is taken again after that.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					_openDialogSemaphore.tryAcquire();
				}
			});
		}
	}

	// Overrides the showing process, and will not show us, if we are already opened
	@Override
	public int show(FragmentTransaction fragmentTransaction, String tg) {
		// tryAcquire does not block. If another dialog is open, nothing is shown and
		// TRANSIT_FRAGMENT_CLOSE is returned instead of a back stack id.
		if (_openDialogSemaphore.tryAcquire()) {
			return super.show(fragmentTransaction, tg);
		}
		return FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;
	}

	// Overrides the showing process, and will not show us, if we are already opened
	@Override
	public void show(FragmentManager fragmentManager, String tg) {
		if (_openDialogSemaphore.tryAcquire()) {
			super.show(fragmentManager, tg);
		}
	}

	// Called when we are dismissed, releasing the semaphore
	@Override
	public void onDismiss(final DialogInterface dialogInterface) {
		// Releasing the permit lets the next dialog be shown.
		_openDialogSemaphore.release();
		super.onDismiss(dialogInterface);
	}
}
