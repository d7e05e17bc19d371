/*
 * Fetches the configuration with a GET and caching off, then post-processes the decoded model in
 * convert. A non-empty external branding URL overrides or adds the branding link, menu categories
 * of UNKNOWN type are removed, and a demo menu is injected through CollectionNavigator. The model
 * is changed in place and returned, and a null model is returned as null.
 */
package com.zenritec.rave.ife.request;

import android.text.TextUtils;

import com.android.volley.Response;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.enums.PageType;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.models.Link;
import com.zenritec.rave.ife.utils.CollectionNavigator;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationRequest extends ApiRequest<ConfigurationModel> {

    public ConfigurationRequest(String url, Response.Listener<ConfigurationModel> callback, Response.ErrorListener errorListener) {
        super(url, ConfigurationModel.class, callback, errorListener);
        this.setShouldCache(false);
    }

    /**
     * Filtering runs before injectDemoMenu, so any menu entries that call adds are not filtered;
     * the debug log prints null when no branding link exists.
     */
    protected ConfigurationModel applyBranding(ConfigurationModel configuration) {
        // An external branding URL replaces or adds the "branding" link
        if (!TextUtils.isEmpty(ServerConfig.getExternalBrandingUrl())) {
            // With no links map, no branding link is created even when an external URL is
            // configured.
            if (configuration != null && configuration.links != null) {
                if (configuration.links.containsKey("branding")) {
                    configuration.links.get("branding").href = ServerConfig.getExternalBrandingUrl();
                } else {
                    Link link = new Link();
                    link.href = ServerConfig.getExternalBrandingUrl();
                    link.templated = false;
                    configuration.links.put("branding", link);
                }
            }
        }

        logging.core.AppLogger.debug("branding url: " + (configuration != null && configuration.links != null && configuration.links.containsKey("branding")
                ? configuration.links.get("branding").href : null));

        if (configuration != null) {
            configuration.menuItems = filterCategories(configuration.menuItems);
        }

        if (configuration != null) CollectionNavigator.injectDemoMenu(configuration);

        return configuration;
    }

    /**
     * Builds a new array of the non-UNKNOWN categories in input order; for example, five items
     * with two UNKNOWN give three. Null in gives null out, and empty in gives an empty array.
     */
    public Category[] filterCategories(Category[] items) {

        Category[] result = null;

        if (items != null) {

            List<Category> filtered = new ArrayList<Category>();

            for (Category c : items) {
                if (!c.getType().equals(PageType.UNKNOWN)) {
                    filtered.add(c);
                }
            }
            result = new Category[filtered.size()];
            filtered.toArray(result);
        }
        return result;

    }

    @Override
    protected Object convert(Object inData) {
        return applyBranding((ConfigurationModel) inData);
    }
}
