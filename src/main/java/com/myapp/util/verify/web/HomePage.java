/*
 * Renders one status page per request from Factory's current Config. Getting the Config may
 * re-parse the file and rerun connectivity tests once the cached copy has expired. The error and
 * success counts drive the summary sentence, its CSS class and the favicon choice. Each check item
 * becomes a row holding a StatusPanel.
 */
package com.myapp.util.verify.web;

import com.myapp.util.verify.check.CheckItem;
import com.myapp.util.verify.check.Verifier;
import com.myapp.util.verify.config.Config;
import com.myapp.util.verify.config.Factory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.head.JavaScriptReferenceHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.list.OddEvenListItem;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ResourceReference;
import org.apache.wicket.settings.IJavaScriptLibrarySettings;

/**
 * This page prints a list of configured resources and marks each one as
 * successful or failing.
 */
public class HomePage extends WebPage {

    /**
     * @param parameters current page parameters
     */
    public HomePage( final PageParameters parameters )
    {
        super( parameters );

        // Called first, so the last and next check times read below reflect this call's possible
        // reload.
        Config currentConfig = Factory.getCurrentInstance();
        List<CheckItem> itemsToCheck = currentConfig.getItemsToCheck();
        int countErrors = CheckItem.countErrors(itemsToCheck);
        int countOK = CheckItem.countSuccesses(itemsToCheck);
        
        boolean bad = countErrors > 0;
        SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        Model<String> hostId = Model.of(Verifier.getHostName());
        // A single error is enough to switch the summary, CSS class and favicon to the failure
        // variant.
        String statusSummary = bad ? "Oops. Error count: " + countErrors : "Relax, everything looks healthy!"; 
        String faviconPath = bad ? "favicon-failure.ico" : "favicon-success.ico";
        add(new Label("serverTimeStamp", fullFormat.format(new Date())));
        add(new Label("lastCheckTimeStamp", fullFormat.format(Factory.getLastCheckDate())));
        add(new Label("nextCheckTimeStamp", fullFormat.format(Factory.getNextCheckDate())));
        // Shows total, OK and error counts: 5 items with 4 OK and 1 error render "5 / 4 / 1".
        add(new Label("checksCount", (itemsToCheck.size() + " / " + countOK + " / " + countErrors)));
        add(new Label("statusInOneSentence", statusSummary).add(new AttributeAppender("class", bad ? "failure" : "success")));
        add(new ListView<CheckItem>("list", itemsToCheck) {

            @Override
            protected ListItem<CheckItem> newItem(int index, IModel<CheckItem> itemModel) {
                // OddEvenListItem tags rows with alternating odd and even classes for striped
                // styling.
                return new OddEvenListItem<CheckItem>(index, itemModel);
            }

            @Override
            protected void populateItem(ListItem<CheckItem> item) {
                // The row's model is handed over, so the panel reads the same CheckItem the list
                // holds.
                StatusPanel sp = new StatusPanel("status", item.getModel());
                item.add(sp);
            }
        });
        
        // One model instance feeds both the title and the body host labels.
        add(new Label("hostIdTitle", hostId));
        add(new Label("hostId", hostId));
        add(new WebMarkupContainer("theFavicon").add(new AttributeModifier("href", faviconPath)));
    }

    /**
     * renders the jQuery reference configured in the application's JavaScript library settings
     */
    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);

        final IJavaScriptLibrarySettings librarySettings = getApplication().getJavaScriptLibrarySettings();

        // The page markup relies on jQuery, which Wicket resolves from application settings rather
        // than a fixed file.
        final ResourceReference res = librarySettings.getJQueryReference();
        final JavaScriptReferenceHeaderItem ref = JavaScriptHeaderItem.forReference(res);

        response.render(ref);
    }
}
