package com.zenritec.rave.ife.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.enums.ImageLayout;
import com.zenritec.rave.ife.enums.PageType;

/**
 * Model for second level menu items that hold data about them. In json format these objects
 * define the first level menu items.
 */
public class Category extends HalModel {

    /**
     * Type of page to open on menu click.
     */
    public String type;

    /**
     * String that should be displayed in menu
     */
    public String text;

    /**
     * Name of the view that shows the item.
     */
    public String view;

    /**
     * List of genres mapped under the menu item
     */
    public CategoryGenre[] genres;

    /**
     * Display order of the menu item.
     */
    @JsonProperty("display_order")
    public int displayOrder;

    /**
     * ID of the menu item.
     */
    @JsonProperty("menu_item_id")
    public int menuItemId;

    /**
     * Additional data of the item, e.g. the url of a web view page.
     */
    @JsonProperty("additional_data")
    public String additionalData;

    /**
     * Layout of the item images.
     */
    @JsonProperty("image_layout")
    public ImageLayout imageLayout;

    /**
     * Interprets string from downloaded json as enum value
     *
     * @return matching PageType of the second level menu item
     */
    public PageType getType() {
        // Compares type with each page name in turn, case-sensitively, and the first match wins. A
        // null or unmatched type gives UNKNOWN.
        return PageType.VIDEO.getPageName().equals(type) ? PageType.VIDEO : PageType.TV.getPageName().equals(type) ? PageType.TV
                : PageType.AUDIO.getPageName().equals(type) ? PageType.AUDIO
                : PageType.MAP_WEB_VIEW.getPageName().equals(type) ? PageType.MAP_WEB_VIEW
                : PageType.SURVEY_WEB_VIEW.getPageName().equals(type) ? PageType.SURVEY_WEB_VIEW
                : PageType.EREADER.getPageName().equals(type) ? PageType.EREADER
                : PageType.DEVICE_PAIRING.getPageName().equals(type) ? PageType.DEVICE_PAIRING
                : PageType.CONTROL_WEB_VIEW.getPageName().equals(type) ? PageType.CONTROL_WEB_VIEW
                : PageType.NEWS.getPageName().equals(type) ? PageType.NEWS
                : PageType.PORTAL.getPageName().equals(type) ? PageType.PORTAL
                : PageType.HOME_SCREEN.getPageName().equals(type) ? PageType.HOME_SCREEN : PageType.UNKNOWN;
    }
}
