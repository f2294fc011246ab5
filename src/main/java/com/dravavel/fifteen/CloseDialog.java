/*
 * Shows a non-cancellable close question whose three buttons each dismiss it, pass their view id
 * to the host activity's onFinishCloseDialog, and then finish the activity, open the app's store
 * page, or do nothing more.
 */
package com.dravavel.fifteen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks whether to close the game. Every way out reports its button to the activity, so the
 * dialog can't be cancelled past its buttons.
 */
public class CloseDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * The host activity must implement this, since onClick casts getActivity() to it; any other
	 * host would throw ClassCastException on the first click.
	 */
	public interface CloseDialogListener {
		void onFinishCloseDialog(int btnID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.close_dialog, container);
		getDialog().setTitle(R.string.close_title);
		setCancelable(false);
		view.findViewById(R.id.btn_close).setOnClickListener(this);
		view.findViewById(R.id.btn_stay).setOnClickListener(this);
		view.findViewById(R.id.btn_rate).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		((CloseDialogListener) getActivity()).onFinishCloseDialog(v.getId());
		switch (v.getId()) {
		case R.id.btn_close:
			getActivity().finish();
			break;
		case R.id.btn_rate:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
			break;
		}
	}
}
