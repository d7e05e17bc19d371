/*
 * Posts a body string to fetch the configuration, then post-processes the decoded model in
 * convert. A non-empty external branding URL overrides or adds the branding link, menu categories
 * of UNKNOWN type are dropped, and a demo menu is injected through CollectionNavigator. Each step
 * changes and returns the same model instance, and a null model is returned as null.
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

public class ConfigurationPostRequest extends ApiRequest<ConfigurationModel> {

    public ConfigurationPostRequest(String url, String body, Response.Listener<ConfigurationModel> callback, Response.ErrorListener errorListener) {
        super(Method.POST, url, body, ConfigurationModel.class, callback, errorListener);
        this.setShouldCache(false);
    }

    /**
     * Order matters here: the branding link is settled before it is logged, and filtering runs
     * before injectDemoMenu, so any menu entries that call adds are not filtered.
     */
    protected ConfigurationModel applyBranding(ConfigurationModel configuration) {
        // An external branding URL replaces or adds the "branding" link
        if (!TextUtils.isEmpty(ServerConfig.getExternalBrandingUrl())) {
            // A model without a links map gets no branding link at all, even when an external URL
            // is set.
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
     * Keeps the entries whose type is not UNKNOWN, in their original order; for example, three
     * categories with one UNKNOWN give a two-element array. Null input returns null, while an
     * empty array returns an empty array.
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

    /**
     * Returns the superclass body unchanged.
     */
    @Override
    public byte[] getBody() {
        return super.getBody();
    }
}
