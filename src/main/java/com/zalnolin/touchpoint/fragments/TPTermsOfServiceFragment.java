/*
 * Shows the latest terms of service from a local file in a web view, with an accept button centred
 * in the toolbar that dismisses the fragment. The fragment is its own FMSWebViewClientDelegate:
 * the web view client it installs forwards to it. The navigation bar only shows the title.
 */
package com.zalnolin.touchpoint.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TP;

import java.util.ArrayList;

public class TPTermsOfServiceFragment extends TPFragment implements FMSWebViewClientDelegate {

    FMSNavigationBar navigationBar;
    FMSToolbar toolbar;
    FMSWebView webView;
    FMSDelegatingWebViewClient webViewClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tp_tos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = (FMSWebView) view.findViewById(R.id.webView);
        navigationBar = (FMSNavigationBar) view.findViewById(R.id.navigationBar);
        toolbar = (FMSToolbar) view.findViewById(R.id.toolbar);

        webViewClient = new FMSDelegatingWebViewClient(this);
        webView.setWebViewClient(webViewClient);

        // Load terms of service
        DocumentFactory.getInstance();
        String fileForLatestTermsOfService = Uri.fromFile(TP.fileForLatestTermsOfService()).toString();
        webView.loadUrl(fileForLatestTermsOfService);

        FragmentActivity activity = getActivity();
        // The terms load even without an activity; only the toolbar button and the title need it.
        if (activity == null) {
            return;
        }

        FMSTextView doneButton = new FMSTextView(activity);
        doneButton.setText(R.string.tp_tos_accept);
        doneButton.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); //new width and height to override existing
        doneButton.setGravity(Gravity.CENTER);
        // Accepting only dismisses the fragment; nothing is recorded here.
        doneButton.setOnClickListener(v -> dismiss(true, null));
        doneButton.setTextColor(getResources().getColor(R.color.tpPrimaryColor));
        ArrayList<FMSBarButtonItem> items = new ArrayList<>();
        items.add(new FMSBarButtonItem(activity, doneButton));
        // With the spaces added at index 0 and at the end, the items read space, button, space,
        // which centres the button.
        items.add(0, FMSBarButtonItem.newFlexibleSpaceItem(getActivity())); // We add the flexible space to the beginning.
        items.add(FMSBarButtonItem.newFlexibleSpaceItem(getActivity())); // We add the flexible space to the end.
        toolbar.setItems(items);

        // Setup the navigationBar
        navigationBar.setTitle(getString(R.string.tp_tos_title));
    }

}
