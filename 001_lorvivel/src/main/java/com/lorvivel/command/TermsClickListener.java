/*
 * Opens the terms page in a browser through an ACTION_VIEW intent when the terms view is clicked.
 * The fragment must be attached, since its activity starts the intent.
 */
package com.lorvivel.command;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class TermsClickListener implements View.OnClickListener {
    final PhoneLoginFragment fragment;

    TermsClickListener(PhoneLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        SharedInstance.getInstance();
        fragment.getActivity();
        Intent viewintent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("http://www.company.example/terms.html"));

        fragment.getActivity().startActivity(viewintent);
    }
}
