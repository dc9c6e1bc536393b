package com.myapp.util.verify.web;

import org.apache.wicket.protocol.http.WebApplication;

/**
 * The application that the WicketFilter in web.xml starts; it serves the {@link HomePage}.
 */
public class WicketApplication extends WebApplication {

    @Override
    public Class<HomePage> getHomePage() {
        return HomePage.class;
    }
}
