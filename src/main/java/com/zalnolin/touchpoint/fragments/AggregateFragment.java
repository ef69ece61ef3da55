/*
 * Shows one page of aggregated items as cards, each rendering an item's content as HTML in a web
 * view. onCreateView looks up this page's items in AggregateController by the page index, inflates
 * a card per item into a left or right LinearLayout, and then calls configurateLayout.
 * configurateLayout arranges the two columns for the current orientation, and it runs again on
 * every configuration change. Each card has two buttons that log an analytics entry: one shares
 * the item by email and one opens its source URL in a browser activity. Links tapped inside the
 * rendered HTML are routed through WebItemWebViewClient. configurateLayout relies on mContext and
 * the containers, so it can only work after onCreateView has set them.
 */
package com.zalnolin.touchpoint.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowserActivity;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.AggregateController;
import com.zalnolin.touchpoint.model.AggregateItem;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class AggregateFragment extends Fragment {

    /**
     * Page index used as the key into AggregateController.getPagesVsItems(); it is read back from
     * the arguments in onCreate.
     */
    private int mNum;
    private LinearLayout mLeftContainer;
    private LinearLayout mRightContainer;
    private LinearLayout mMainContainer;

    /**
     * Host activity captured in onCreateView and used for resources, the inflater service and the
     * transition override; it is null until then.
     */
    private FragmentActivity mContext;

    /**
     * Stores the page index under "num" in the fragment arguments so it survives the fragment
     * being recreated; onCreate reads it back.
     */
    public static AggregateFragment newInstance(int num) {
        AggregateFragment f = new AggregateFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the page index falls back to 1.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the column layout for the new orientation to views that already exist, using
        // fields set in onCreateView.
        configurateLayout();
    }

    /**
     * Both columns always get weights 0.4 (left) and 0.6 (right); only the stacking direction
     * changes. In landscape the columns sit side by side and their cards stack vertically, while
     * in portrait the columns stack and their cards sit in a row.
     */
    private void configurateLayout() {
        int orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMainContainer.setOrientation(LinearLayout.HORIZONTAL);
            mLeftContainer.setOrientation(LinearLayout.VERTICAL);
            mRightContainer.setOrientation(LinearLayout.VERTICAL);

            mLeftContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.4f));
            mRightContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f));

            // A height of 0 plus a weight lets the weights divide the column height. For example,
            // two left cards at 0.5 each get half the column each, while the single right card at
            // 1 fills its column.
            for (int i = 0; i < mLeftContainer.getChildCount(); i++) {
                View aggregateView = mLeftContainer.getChildAt(i);
                aggregateView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f));
            }

            for (int i = 0; i < mRightContainer.getChildCount(); i++) {
                View aggregateView = mRightContainer.getChildAt(i);
                aggregateView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }

        } else {
            mMainContainer.setOrientation(LinearLayout.VERTICAL);
            mLeftContainer.setOrientation(LinearLayout.HORIZONTAL);
            mRightContainer.setOrientation(LinearLayout.HORIZONTAL);

            mLeftContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.4f));
            mRightContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f));

            for (int i = 0; i < mLeftContainer.getChildCount(); i++) {
                View aggregateView = mLeftContainer.getChildAt(i);
                // In portrait the width is 0 instead, so the same weights divide the row width
                // among the cards.
                aggregateView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            }

            for (int i = 0; i < mRightContainer.getChildCount(); i++) {
                View aggregateView = mRightContainer.getChildAt(i);
                aggregateView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fpe_aggregate_page_layout, container, false);

        mContext = getActivity();
        mLeftContainer = view.findViewById(R.id.aggregate_container_left);
        mRightContainer = view.findViewById(R.id.aggregate_container_right);
        mMainContainer = view.findViewById(R.id.aggregate_container_main);

        // When no entry exists for this page index, items is null and the page stays empty apart
        // from the layout pass.
        ArrayList<AggregateItem> items = AggregateController.getInstance(mContext).getPagesVsItems().get(mNum);
        if (items != null) {
            int countItems = items.size();
            for (int i = 0; i < countItems; i++) {
                // Only the item at index 2 goes to the right column with weight 1; every other
                // index goes to the left column at 0.5. With three items, items 0 and 1 stack on
                // the left and item 2 fills the right; with four, the left column holds items 0, 1
                // and 3.
                if (i != 2) createItem(items.get(i), mLeftContainer, 0.5f);
                if (i == 2) {
                    createItem(items.get(i), mRightContainer, 1f);
                }
            }
        }

        // Runs after all cards are added, so its loops reach every child and replace the initial
        // params set in createItem.
        configurateLayout();

        return view;
    }

    /**
     * Inflates one item, wires its web view and buttons, appends it to the container and renders
     * its HTML. weight is the layout weight along the container's orientation; the initial 0-height
     * params assume a vertical column until configurateLayout adjusts them.
     */
    private void createItem(AggregateItem aggregateItem, LinearLayout container, float weight) {
        // If the inflater service is unavailable, the item is skipped with no card added.
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.fpe_aggregate_item, container, false);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight);
        view.setLayoutParams(layoutParams);

        //1. Configurate webview
        FMSWebView webView = view.findViewById(R.id.aggregate_webview);
        // Sends navigation from links in the rendered HTML to WebItemWebViewClient instead of
        // loading it in the card.
        webView.setWebViewClient(new WebItemWebViewClient());

        //2. Configurate buttons
        FMSButton buttonReadMore = view.findViewById(R.id.aggregate_btn_more);
        FMSButton buttonEmail = view.findViewById(R.id.aggregate_btn_share);

        // The share action logs the item's content id before the email chooser opens.
        buttonEmail.setOnClickListener((v) -> {

            LinkedHashMap<String, String> userInfo = new LinkedHashMap<String, String>();
            userInfo.put("itemIdentifier", aggregateItem.getContentId());

            FMSAnalyticsManager.addEntry("shared aggregate item", userInfo);

            sendEmailWithContent(aggregateItem);
        });

        // With a null or empty source URL the read-more button is disabled, though its listener is
        // still attached.
        if (aggregateItem.getSourceURl() == null || aggregateItem.getSourceURl().length() == 0) {
            buttonReadMore.setEnabled(false);
        }

        buttonReadMore.setOnClickListener((v) -> {

            LinkedHashMap<String, String> userInfo = new LinkedHashMap<String, String>();
            userInfo.put("itemIdentifier", aggregateItem.getContentId());

            FMSAnalyticsManager.addEntry("aggregate read more", userInfo);

            Intent intent = new Intent(v.getContext(), FMSSimpleWebBrowserActivity.class);
            intent.putExtra("url", aggregateItem.getSourceURl());
            startActivity(intent);

            // Plays a slide-up enter animation for the browser activity and no exit animation for
            // this one.
            mContext.overridePendingTransition(R.anim.fms_fragment_slide_up_enter, 0);
        });

        container.addView(view);

        // Fixed HTML head holding the CSS for the section, item title, source and link classes
        // used in the body template.
        String template = "<html>" +
                "<head>\n" +
                "<style type=\"text/css\">" +
                "body {" +
                "\tfont-family: \"Helvetica Neue\";" +
                "color: #333;" +
                "margin: 20px 20px 20px 20px;" +
                "}" +
                "h1.mobldocs-section {" +
                "color: #3e5367;" +
                "font-family: sans-serif;" +
                "font-variant: small-caps;" +
                "font-size: 100%;" +
                "margin-bottom: 0;" +
                "}" +
                "h2.mobldocs-itemtitle {" +
                "  color: #006eae;" +
                "margin-top: .2em;" +
                "\tmargin-bottom: .1em;" +
                "font-size: 120%;" +
                "}" +
                "p {" +
                "margin-top: 0;" +
                "margin-bottom: .5em;" +
                "}" +
                "p.mobldocs-source {" +
                "font-size: 80%;" +
                "}" +
                "a:link {" +
                "color: #006eae;" +
                "text-decoration: none;" +
                "}" +
                "</style>\n" +
                "<meta name=\"viewport\" content=\"width=device-width\"/>" +
                "</head>" +
                "<body >";

        // Triple braces insert title, source and text unescaped, so their HTML renders as markup,
        // while the double-brace section titles are escaped. Each hasX block renders only when
        // that value is truthy. The h1 opens outside {{#items}} and closes inside it, so its tags
        // pair up because the list holds exactly one item.
        String body = "<h1 class=\"mobldocs-section\">{{#items}} {{sectionTitle}}: {{subsectionTitle}}\n</h1>" +
                "<h2 class=\"mobldocs-itemtitle\">{{{getTitle}}}</h2>\n" +
                "{{#hasSource}}\n" +
                "({{{source}}})\n" +
                "{{/hasSource}} " +
                "{{#hasPlainText}}\n" +
                "{{{getPlainText}}}\n" +
                "{{/hasPlainText}} " +
                "{{#hasHTMLText}} " +
                "{{{getHtmlText}}} " +
                "{{/hasHTMLText}}" +
                "{{/items}}\n";

        String tail = "</body></html>";

        String htmlAdaptedText = template + body + tail;

        Mustache.Compiler compiler = Mustache.compiler();
        Template aggregateTemplate = compiler.compile(htmlAdaptedText);

        // An anonymous object whose field "items" the Mustache compiler reads reflectively, so
        // {{#items}} iterates a one-element list holding this item.
        Object dict = new Object() {
            Object items = Arrays.asList(aggregateItem);
        };

        String adaptedHtmText = aggregateTemplate.execute(dict);
        // Loaded with no base URL, so link clicks still reach shouldOverrideUrlLoading.
        webView.loadDataWithBaseURL(null, adaptedHtmText, "text/html", "utf-8", null);
    }

    /**
     * Sends plain text whose subject is the item title. The body is HTML converted by
     * Html.fromHtml, so the source link and formatting become styled text. Any exception thrown
     * while building or launching the chooser is only printed, and nothing is shared.
     */
    protected void sendEmailWithContent(AggregateItem item) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(makeEmailText(item)));

            startActivity(Intent.createChooser(emailIntent, getString(R.string.device_choose_email_client)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the email body from the same item fields as the card, minus the headings. The source
     * link is inserted only when a source URL exists, and it is placed inside the items section
     * ahead of the text.
     */
    private String makeEmailText(AggregateItem item) {

        String template = "<html>" +
                "<body >";

        String readMore = "";
        if (item.getSourceURl() != null && item.getSourceURl().length() != 0) {
            readMore = "<a href=\"" + item.getSourceURl() + "\">Click to view original article</a>\n";
        }

        String body = "{{#items}} " + readMore +
                "{{#hasPlainText}}" +
                "{{{getPlainText}}}\n" +
                "{{/hasPlainText}} " +
                "{{#hasHTMLText}} " +
                "{{{getHtmlText}}} " +
                "{{/hasHTMLText}}" +
                " {{/items}}\n";

        String tail = "</body></html>";

        String htmlAdaptedText = template + body + tail;

        Mustache.Compiler compiler = Mustache.compiler();
        Template aggregateTemplate = compiler.compile(htmlAdaptedText);

        Object dict = new Object() {
            Object items = Arrays.asList(item);
        };

        return aggregateTemplate.execute(dict);
    }


    /**
     * Handles every navigation itself by always returning true, so the card never loads another
     * page. http and https URLs open through the main activity's browser, mailto URLs become an
     * email chooser, and any other scheme is ignored.
     */
    private class WebItemWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("http:") || url.startsWith("https:")) {
                // The host is cast to TPMainActivity; when the fragment is detached, getActivity()
                // returns null and the link is dropped.
                TPMainActivity activity = (TPMainActivity) getActivity();
                if (activity != null) {
                    activity.showWebBrowserWithArgs(Uri.parse(url));
                }
            } else if (url.startsWith("mailto:")) {
                // Turns the mailto fields into send extras, adding CC only when the link has one.
                MailTo mailTo = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                if (mailTo.getCc() != null)
                    i.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                startActivity(Intent.createChooser(i, getString(R.string.fpa_choose_email_client)));
                view.reload();
            }
            return true;
        }
    }
}
