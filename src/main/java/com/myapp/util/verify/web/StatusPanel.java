/*
 * Shows one check item's fields and health status. The panel is styled as success or failure, and
 * an error section appears only when the status carries an exception.
 */
package com.myapp.util.verify.web;

import com.myapp.util.verify.check.CheckItem;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.GenericPanel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;

public class StatusPanel extends GenericPanel<CheckItem> {

    public StatusPanel(String id, IModel<CheckItem> model) {
        // CompoundPropertyModel lets each label without its own model resolve its id as a property
        // path. For example, "healthStatus.duration" reads getHealthStatus().getDuration().
        super(id, new CompoundPropertyModel<CheckItem>(model));
        
        CheckItem obj = getModelObject();
        boolean success = obj.getHealthStatus().isSuccess();
        Exception error = obj.getHealthStatus().getError();
        
        Label idLabel = new Label("id");
        Label type = new Label("type");
        Label url = new Label("url");      
        Label description = new Label("description");                
        Label duration =  new Label("healthStatus.duration");        
        
        // The error labels nest under this container, so they resolve their paths through it.
        // Hiding it also hides them.
        WebMarkupContainer errDiv = new WebMarkupContainer("errorDescription", getModel());
        Label errorMessage = new Label("healthStatus.errorMessage");            
        Label stacktraceLabel =  new Label("healthStatus.stacktraceAsString");                    
        WebMarkupContainer traceLink =  new WebMarkupContainer("traceLink");     
        
        errDiv.setVisible(null != error);
        errDiv.add(traceLink, stacktraceLabel, errorMessage);
        
        add(idLabel, type, url, description, duration, errDiv);
        add(new AttributeAppender("class", success ? "successPanel" : "failurePanel"));
    }

}
