/*
 * Its fields mirror the manifest's top-level keys. Either button model may be null, which
 * shouldShowLinkButton handles.
 */
package com.zenritec.rave.ife.models;

import java.util.Map;

/**
 * manifest.json of the downloaded theme.
 */
public class ThemeManifest {
    public Map<String, String> mappings;
    public Map<String, ViewModel> views;
    public HomePageButtonModel homePageButtonModel;
    public BackToPortalButtonModel backToPortalButtonModel;
}
