package com.normerio.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.normerio.AppHelper;

/** Comments: the server's comment page of the language's app, where a comment can be posted. */
public class BaseCommentFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Main builds the menu of the screen shown (none here) when a fragment with a menu comes
        setHasOptionsMenu(true);
        if (webView == null) {
            webView = new WebView(requireActivity());
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(AppHelper.BASE_URL + AppHelper.appName + "/page");
        }
        if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
        return webView;
    }
}
