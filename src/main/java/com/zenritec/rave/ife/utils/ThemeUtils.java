/*
 * Holds the parsed theme for the whole app in static fields and resolves themed colors, drawables
 * and strings for views. loadThemeManifest reads manifest.json from the theme directory and
 * registers its views and buttons in AppEnvironment. loadHomeManifest reads home.json into the
 * home pager. The resolve methods look a UiResourceKey up in the manifest mappings. Without a
 * mapping they fall back to the key's Android resource. A themed value beginning with "#" is read
 * as a color, and any other value as an image path under the theme directory. Until the manifests
 * load, every lookup yields resource defaults or empty home pages.
 */
package com.zenritec.rave.ife.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.HomePager;
import com.zenritec.rave.ife.models.Page;
import com.zenritec.rave.ife.models.ThemeManifest;
import com.zenritec.rave.ife.models.ViewModel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import logging.core.AppLogger;
import com.shared.core.util.io.FileUtils;
import com.shared.core.util.view.TintHelper;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.views.DropDownMenu;

public class ThemeUtils {

    /**
     * Holds the last manifest.json parse result. It stays null until a load succeeds, and a parse
     * that returns null clears it.
     */
    private static ThemeManifest manifest = null;
    /**
     * Set only by loadHomeManifest. While it is null, the home page methods return their empty or
     * default values.
     */
    private static HomePager homePager = null;
    
    /**
     * Set to true as soon as loadThemeManifest starts, so it records that a load was tried, not
     * that it worked.
     */
    private static boolean initialized = false;
    
    /**
     * Every resolve method checks this before lookupMapping, because that method dereferences
     * manifest and mappings with no null checks.
     */
    public static boolean hasMapping(UiResourceKey key) {
        return manifest != null && manifest.mappings != null && manifest.mappings.containsKey(key.getLookupKey());
    }
    
    public static String resolveString( Context context, UiResourceKey key) {
        return hasMapping(key) ? lookupMapping(key) : context.getResources().getString(key.getResourceId());
    }
    
    /**
     * Returns an empty array instead of null, so callers can always test length before indexing.
     */
    public static Page[] getHomePages() {
        return homePager != null && homePager.pages != null && homePager.pages.length > 0 ? homePager.pages : new Page[]{};
    }
    
    public static boolean hasHomePages() {
        return getHomePages().length > 0;
    }
    
    /**
     * A loaded pager's timer is used as it is, even zero. The 5000 ms default applies only while
     * no pager is loaded.
     */
    public static int getHomeTimerMs() {
        return homePager != null ? homePager.timer : 5_000 /* 5 s = default value */;
    }
    
    /**
     * A mapped value must be a string that Color.parseColor accepts, for example "#FF0000". If it
     * is not, IllegalArgumentException reaches the caller, because nothing here catches it.
     */
    public static int resolveColor( Context context, UiResourceKey key) {
        return hasMapping(key) 
                ? Color.parseColor(lookupMapping(key)) 
                : context.getResources().getColor(key.getResourceId());
    }
    
    /**
     * An empty custom value uses the resource color. Any failure falls back to white: a bad color
     * string, a missing resource or a null context.
     */
    public static int resolveColorOrDefault( Context context, String custom, int resId) {
        int clr = Color.WHITE;
        try {
            clr = TextUtils.isEmpty(custom) ? context.getResources().getColor(resId) : Color.parseColor(custom);
        } catch (Exception e) {
        }
        return clr;
    }

    /**
     * There are three paths. A mapped "#..." value gives a ColorDrawable. Any other mapped value
     * is an image file under the theme directory, and the result is null if that file is absent.
     * An unmapped key loads its Android resource, and a resource id of -1 gives a ColorDrawable
     * with no color set.
     */
    public static Drawable resolveDrawable( Context context, UiResourceKey key) {
        Resources res = context.getResources();
        if(hasMapping(key)) {
            String mappedValue = lookupMapping(key);
            
            if(mappedValue.startsWith("#")) {
                return new ColorDrawable(Color.parseColor(mappedValue));
            } else {
                // The path is built by plain string concatenation, so the mapped value is taken as
                // relative to the theme directory string as that string stands.
                File theme = new File(AppEnvironment.getInstance().getThemeDirectory() + mappedValue);
                if(theme.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(theme.getAbsolutePath());
                    return new BitmapDrawable(res, bitmap);
                } else {
                    return null;
                }
            }

        } else {
            if(key.getResourceId() == -1) {
                return new ColorDrawable();
            }
            
            Drawable drw = null;
            try {
                drw = ResourcesCompat.getDrawable(res, key.getResourceId(), null);
                
            } catch (Resources.NotFoundException e) {
                drw = new ColorDrawable(res.getColor(key.getResourceId()));
            }
            return drw;
        }
    }

    /**
     * Passing -1 as the fallback means an empty custom value gives a ColorDrawable with no color,
     * not a resource.
     */
    public static Drawable loadDrawable(Resources res, String custom) {
        return loadDrawableOrColor(res, custom, -1);
    }
    
    /**
     * Follows the same rules as resolveDrawable, but the value comes from the caller, not the
     * manifest mappings. An empty value uses fallbackResId, and -1 yields a ColorDrawable with no
     * color. A missing image file returns null.
     */
    public static Drawable loadDrawableOrColor(Resources res, String custom, int fallbackResId) {
        if(TextUtils.isEmpty(custom)) {
            if(fallbackResId == -1) {
                return new ColorDrawable();
            }
            
            Drawable drw = null;
            try {
                drw = ResourcesCompat.getDrawable(res, fallbackResId, null);
            } catch (Resources.NotFoundException e) {
                drw = new ColorDrawable(res.getColor(fallbackResId));
            }
            return drw;
        }

        if(custom.startsWith("#")) {
            return new ColorDrawable(Color.parseColor(custom));
        } else {
            File theme = new File(AppEnvironment.getInstance().getThemeDirectory() + custom);
            if(theme.exists()) {
                return new BitmapDrawable(res, BitmapFactory.decodeFile(theme.getAbsolutePath()));
            } else {
                return null;
            }
        }
    }

    /**
     * Call this only after hasMapping returned true for the same key. Otherwise manifest or
     * mappings may be null here.
     */
    private static String lookupMapping(UiResourceKey key) {
        return manifest.mappings.get(key.getLookupKey());
    }

    /**
     * Both keys go through resolveDrawable, so either drawable may be null when its mapped image
     * file is missing.
     */
    public static StateListDrawable createStateDrawable (Context context, UiResourceKey normal, UiResourceKey active) {
        return buildStateList(resolveDrawable(context, normal), resolveDrawable(context, active));
    }
    
    /**
     * Each state uses the themed icon when it is set and the local resource icon otherwise.
     */
    public static StateListDrawable createIconStateDrawable (Resources res, BrandingView view) {
        return buildStateList(
            loadDrawableOrColor(res, view.iconNormal, view.localIcon),
            loadDrawableOrColor(res, view.iconSelected, view.localIconActive)
        );
    }

    /**
     * StateListDrawable uses the first state set that matches, so this order decides the result. A
     * selected view that is not pressed matches [2] and is active. A pressed and selected view
     * matches [1]. A disabled view that is not pressed, selected or focused reaches [4] and is
     * active. The empty set [5] matches anything and must stay last.
     */
    private static StateListDrawable buildStateList (Drawable normal, Drawable active) {
        StateListDrawable result = new StateListDrawable();
        int[][] states = new int[][] {
            new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, // [0] normal
            new int[]{android.R.attr.state_pressed, android.R.attr.state_selected}, // [1] active
            new int[]{android.R.attr.state_selected}, // [2] active
            new int[]{android.R.attr.state_focused}, // [3] normal
            new int[]{-android.R.attr.state_enabled}, // [4] active
            new int[]{} // [5] normal
        };
        result.addState(states[0], normal);
        result.addState(states[1], active);
        result.addState(states[2], active);
        result.addState(states[3], normal);
        result.addState(states[4], active);
        result.addState(states[5], normal);

        return result;
    }

    /**
     * Replaces the three layers of the progress template with plain colors. Both progress layers
     * are ClipDrawables anchored at the start, so the bar's level reveals them horizontally from
     * that side. The active color fills the primary progress, and the inactive color fills both
     * the track and the secondary progress.
     */
    public static LayerDrawable createProgressDrawable (Context context, @ColorInt int inactive,
                                                        @ColorInt int active) {
        // mutate() gives this bar its own state, so replacing layers does not change other
        // drawables loaded from the same template. The template must be a layer list with the
        // background, progress and secondaryProgress ids.
        LayerDrawable progressDrawable = (LayerDrawable) ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.rw_progress_bar_template, null).mutate();
        ColorDrawable anchor = new ColorDrawable(inactive);
        ColorDrawable inactiveProgress = new ColorDrawable(inactive);
        ColorDrawable activeProgress = new ColorDrawable(active);
        ClipDrawable activeProgressDrawable;
        ClipDrawable inactiveProgressDrawable;
        
        activeProgressDrawable = new ClipDrawable(activeProgress, Gravity.START, ClipDrawable.HORIZONTAL);
        inactiveProgressDrawable = new ClipDrawable(inactiveProgress, Gravity.START, ClipDrawable.HORIZONTAL);
        
        progressDrawable.setDrawableByLayerId(android.R.id.background, anchor);
        progressDrawable.setDrawableByLayerId(android.R.id.progress, activeProgressDrawable);
        progressDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, inactiveProgressDrawable);
        return progressDrawable;
    }
    
    /**
     * The inactive color is a fixed color resource, while the active color follows the theme.
     */
    public static LayerDrawable createProgressDrawableFromTheme (Context context, @ColorRes int inactiveColor, 
                                                          UiResourceKey activeColor) {
        return createProgressDrawable(
                context,
                context.getResources().getColor(inactiveColor),
                resolveColor(context, activeColor)
        );
    }
    
    /**
     * Both colors follow the theme through resolveColor, each with its own resource fallback.
     */
    public static LayerDrawable createLayerDrawable (Context context,
                                                          UiResourceKey inactiveColor,
                                                          UiResourceKey activeColor) {
        return createProgressDrawable(
                context,
                resolveColor(context, inactiveColor),
                resolveColor(context, activeColor)
        );
    }

    /**
     * ColorStateList takes the first state set that matches, so active, activated and selected
     * outrank pressed. For example, a view that is pressed and selected gets the active color. An
     * enabled view in none of the first three states gets normal.
     */
    public static ColorStateList createColorStateList (Context context, int normal, UiResourceKey active) {
        final int activeColor = resolveColor(context, active);
        int[][] states = new int[][] {
                new int[]{android.R.attr.state_active}, // [0] active
                new int[]{android.R.attr.state_activated}, // [1] activated
                new int[]{android.R.attr.state_selected}, // [2] selected
                new int[]{android.R.attr.state_pressed}, // [3] pressed
                new int[]{android.R.attr.state_enabled}  // [4] enabled
        };
        int[] colors = new int[] {
                activeColor,     // [0] active
                activeColor,     // [1] activated
                activeColor,     // [2] selected
                normal, // [3] pressed
                normal  // [4] enabled
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Any exception from parsing falls back to the resource color, including a null or empty
     * custom value. A failure in that resource lookup propagates to the caller.
     */
    public static int parseColorOrResource( Context context, String custom, int fallbackResId ) {
        int clr;
        try {
            clr = Color.parseColor(custom);
        } catch (Exception e) {
            clr = context.getResources().getColor(fallbackResId);
        }
        return clr;
    }

    /**
     * Returns true only when manifest.json exists and parses to an object. Without the manifest,
     * stale theme files are deleted. If home.json exists, only images/ goes. If not, the path is
     * the theme directory itself, so the whole directory is removed. Failed parses are logged and
     * return false.
     */
    public static boolean loadThemeManifest() {
        // Set before any check, so isInitialized() becomes true even when this load fails.
        initialized = true;
        final String manifestPath = AppEnvironment.getInstance().getThemeDirectory() + "manifest.json";
        final File manifestFile = new File(manifestPath);
        if (!manifestFile.exists()) {
            AppLogger.error("Manifest doesn't exists and cannot be parsed");
            final String homePath = AppEnvironment.getInstance().getThemeDirectory() + "home.json";
            File homeFile = new File(homePath);
            File themeImages = new File(AppEnvironment.getInstance().getThemeDirectory() + ( homeFile.exists() ? "images/" : "" ));
            if(themeImages.exists()) {
                AppLogger.debug("Directory: " + themeImages.getAbsolutePath() + "  already exists and will be deleted");
                FileUtils.deleteRecursively(themeImages);
                AppLogger.debug("Directory deleted");
            }
            return false;
        } else {
            ThemeManifest parsedManifest;
            try {
                long start = System.nanoTime();
                String json = FileUtils.readToString(manifestFile);
                try {
                    AppLogger.debug("Manifest json: \n" + new JSONObject(json).toString(2));
                } catch (JSONException e) {
                    // pretty-printing is only for the log
                }
                // Unknown JSON fields are ignored, comments are allowed and "" maps to null for
                // object fields. A single value is accepted where an array is declared. Untyped
                // arrays become Lists.
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable (DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
                mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
                mapper.configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
                mapper.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);
                parsedManifest = mapper.readValue(json, ThemeManifest.class);
                // The field is assigned before the null check, so a null parse also clears the
                // previous manifest.
                manifest = parsedManifest;
                if(parsedManifest == null) {
                    AppLogger.error("Error during parsing manifest. Final theme = null");
                    return false;
                } else {
                    // The button models go to AppEnvironment before registerViews. registerViews
                    // reads the static manifest, so the assignment above must come first.
                    AppEnvironment.getInstance().updateHomePageButton(parsedManifest.homePageButtonModel);
                    AppEnvironment.getInstance().updateBackToPortalButton(parsedManifest.backToPortalButtonModel);
                    registerViews();
                    
                    long duration = System.nanoTime() - start;
                    AppLogger.debug("Theme manifest parsed in " + String.valueOf(TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS)) + " milliseconds");
                    
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                AppLogger.debug(e, "Error in parsing response: " + e.toString());
            } catch (JsonParseException e) {
                AppLogger.debug(e, "Error in parsing response: " + e.toString());
            } catch (JsonMappingException e) {
                AppLogger.debug(e, "Error in parsing response: " + e.toString());
            } catch (IOException e) {
                AppLogger.debug(e, "Error in parsing response: " + e.toString());
            }
        }
        
        return false;
    }
    
    /**
     * Uses the same read and parse steps as loadThemeManifest, applied to home.json and HomePager.
     * If the file is missing, the pages/ folder is deleted. This method does not touch the
     * initialized flag.
     */
    public static boolean loadHomeManifest() {
        final String homePath = AppEnvironment.getInstance().getThemeDirectory() + "home.json";
        final File homeFile = new File(homePath);
        if (!homeFile.exists()) {
            AppLogger.error("Manifest doesn't exists and cannot be parsed");
            File themePages = new File(AppEnvironment.getInstance().getThemeDirectory() + "pages/");
            if(themePages.exists()) {
                AppLogger.debug("Directory: " + themePages.getAbsolutePath() + "  already exists and will be deleted");
                FileUtils.deleteRecursively(themePages);
                AppLogger.debug("Directory deleted");
            }
            return false;
        } else {
            HomePager parsedPager;
            try {
                long start = System.nanoTime();
                String json = FileUtils.readToString(homeFile);
                try {
                    AppLogger.debug("Manifest json: \n" + new JSONObject(json).toString(2));
                } catch (JSONException e) {
                    // pretty-printing is only for the log
                }
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable (DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
                mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
                mapper.configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, false);
                mapper.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);
                parsedPager = mapper.readValue(json, HomePager.class);
                // Assigned before the null check, so a null parse also clears the previous pager.
                homePager = parsedPager;
                if(parsedPager == null) {
                    AppLogger.error("Error during parsing manifest. Final theme = null");
                    return false;
                } else {
                    long duration = System.nanoTime() - start;
                    AppLogger.debug("Home manifest parsed in " + String.valueOf(TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS)) + " milliseconds");
                    
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                AppLogger.debug(e, "Error in parsing response: " + e.toString());
            } catch (JsonParseException e) {
                AppLogger.debug(e, "Error in parsing response: " + e.toString());
            } catch (JsonMappingException e) {
                AppLogger.debug(e, "Error in parsing response: " + e.toString());
            } catch (IOException e) {
                AppLogger.debug(e, "Error in parsing response: " + e.toString());
            }
        }

        return false;
    }

    public static void applyCategoryTextColor (Context ctx, TextView view, Category category) {
        applyViewTextColor(ctx, view, category.view);
    }
    
    /**
     * Any exception, such as no branding view for the key, is swallowed and leaves the text color
     * as it was.
     */
    public static void applyViewTextColor (Context ctx, TextView view, String viewKey) {
        try {
            BrandingView bv = AppEnvironment.getInstance().getBrandingView(viewKey);
            setTextColorOrDefault(ctx, view, bv.guidePagePrimaryColor, bv.localGuidePagePrimaryColor);
        } catch (Exception e) { /* ignore smh */ }
    }
    
    /**
     * An empty custom value uses the fallback resource, and any other value must parse as a color.
     * Any exception is swallowed and leaves the text color unchanged.
     */
    public static void setTextColorOrDefault (Context ctx, TextView view, String custom, int fallbackResId) {
        try {
            if(TextUtils.isEmpty(custom)) {
                view.setTextColor(ctx.getResources().getColor(fallbackResId));
            } else {
                view.setTextColor(Color.parseColor(custom));
            }
        } catch (Exception e) { /* ignore smh */ }
    }

    /**
     * Makes the same choice as setTextColorOrDefault, but for a DropDownMenu. The branding view is
     * fetched again for each use, and any exception leaves the menu color unchanged.
     */
    public static void setGuideTextColor(Context ctx, DropDownMenu<String> spinner, Category category) {
        try {
            if(TextUtils.isEmpty(AppEnvironment.getInstance().getBrandingView(category.view).guidePagePrimaryColor)) {
                spinner.setCustomColor(ctx.getResources().getColor(
                        AppEnvironment.getInstance().getBrandingView(category.view).localGuidePagePrimaryColor
                ));
            } else {
                spinner.setCustomColor(
                        Color.parseColor(AppEnvironment.getInstance().getBrandingView(category.view).guidePagePrimaryColor)
                );
            }
        } catch (Exception e) { /* ignore smh */ }
    }
    
    /**
     * Does nothing without at least one view. "default" is registered first, then the other
     * entries in map order. For example, views {"movies", "default"} register "default" and then
     * "movies", and "default" is never registered twice.
     */
    private static void registerViews() {
        if(manifest == null || manifest.views == null || manifest.views.size() <= 0) return;
        if(manifest.views.containsKey("default")) {
            final ViewModel model = manifest.views.get("default");
            AppEnvironment.getInstance().updateBrandingView("default", model);
        }

        for(Map.Entry<String, ViewModel> entry: manifest.views.entrySet()) {
            if ("default".equals(entry.getKey())) continue; // do NOT add default again
            
            ViewModel theView = entry.getValue();

            AppEnvironment.getInstance().updateBrandingView(entry.getKey(), theView);
        }
    }

    /**
     * The drawable may be null when a mapped image file is missing, and it is passed on as it is.
     */
    public static void applyBackground (View view, UiResourceKey resourceKey) {
        Drawable drawable = resolveDrawable(view.getContext(), resourceKey);
        TintHelper.setBackground(view, drawable);
    }

    /**
     * Reads AppEnvironment.homePageButton, which loadThemeManifest fills from the manifest. An
     * empty background uses the bundled rw_link_button drawable. A missing image file leaves
     * drawable null, and that null is still set. Exceptions, such as a bad color string, are
     * logged, and the background keeps whatever was set before.
     */
    public static void setupHomeLinkButton(Button homePageButton) {
        try {
            final Resources res = homePageButton.getContext().getResources();
            Drawable drawable = null;
            final String background = AppEnvironment.getInstance().homePageButton.background;
            if (!TextUtils.isEmpty(background)) {
                if (background.startsWith("#")) {
                    drawable = new ColorDrawable(Color.parseColor(background));
                } else {
                    final File theme = new File(AppEnvironment.getInstance().getThemeDirectory() + background);
                    if (theme.exists()) {
                        drawable = new BitmapDrawable(res, BitmapFactory.decodeFile(theme.getAbsolutePath()));
                    }
                }
            }else {
                drawable = ResourcesCompat.getDrawable(res, R.drawable.rw_link_button, null);
            }
            TintHelper.setBackground(homePageButton, drawable);
        }catch (final Exception e) {
            AppLogger.debug(e, "exception while setting up the home page link button background: " + e.getMessage());
        }
    }

    /**
     * Failures in resolving or setting the drawable are logged, and the image keeps its current
     * content.
     */
    public static void setupAudioMiniBg(ImageView backgroundImage) {
        try {
            backgroundImage.setImageDrawable(ThemeUtils.resolveDrawable(backgroundImage.getContext(), UiResourceKey.COLOR_AUDIO_PLAYING_BAR_BG_COLOR));
        }catch (final Exception e) {
            AppLogger.debug(e, "exception while setting up the audioMiniPageBg: " + e.getMessage());
        }
    }

    public static void setupAudioOverlayBg(ImageView backgroundImage) {
        try {
            backgroundImage.setImageDrawable(ThemeUtils.resolveDrawable(backgroundImage.getContext(), UiResourceKey.COLOR_AUDIO_OVERLAY_BG));
        }catch (final Exception e) {
            AppLogger.debug(e, "exception while setting up the audioOverlayPageBg: " + e.getMessage());
        }
    }

    /**
     * The image must already hold a drawable. mutate() stops the tint from reaching other
     * drawables that share the same state.
     */
    public static void tintImage(ImageView image, @ColorInt int color) {
        Drawable drawable = image.getDrawable().mutate();
        TintHelper.setTint(drawable, color);
        image.setImageDrawable(drawable);
    }

    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Returns null with an error log when position is at or past the page count. For example, with
     * 3 pages, position 3 gives null. A null page entry also gives null. Otherwise the page's
     * image for the current API language is returned.
     */
    public static File homePageImage(int position) {
        File imageFile = null;
        if ( position >= getHomePages().length){
            AppLogger.error("Position is bigger than home page count. Returning null.");
        }else {
            final Page page = getHomePages()[position];
            if(page != null ) {
                imageFile = page.getImage(AppEnvironment.getInstance().language.apiLanguage);
            }
        }
        return imageFile;
    }

    /**
     * Uses resolveDrawable's rules, so the image can be set to null when a mapped file is missing.
     */
    public static void setImageThemed(ImageView image, UiResourceKey color) {
        image.setImageDrawable(resolveDrawable(image.getContext(), color));
    }

    /**
     * Uses the category view's themed guide page background, or the local resource when none is
     * set. Failures are logged and leave the image unchanged.
     */
    public static void setGuidePageBg(ImageView backgroundImage, Category category) {
        try {
            BrandingView bv = AppEnvironment.getInstance().getBrandingView(category.view);
            backgroundImage.setImageDrawable(loadDrawableOrColor(backgroundImage.getContext().getResources(), bv.guidePageBg, bv.localGuidePageBg));
        }catch (final Exception e) {
            AppLogger.debug(e, "exception while setting up the guidePageBg: " + e.getMessage());
        }
    }

    /**
     * Uses the named branding view's detail background, or the local resource when none is set.
     * Failures are logged and leave the image unchanged.
     */
    public static void setDetailPageBg(ImageView imageView, String viewName) {
        try {
            BrandingView bv = AppEnvironment.getInstance().getBrandingView(viewName);
            imageView.setImageDrawable(loadDrawableOrColor(imageView.getResources(), bv.detailPageBg, bv.localDetailPageBg));
        }catch (final Exception e) {
            AppLogger.debug(e, "exception while setting up the detailPageBg: " + e.getMessage());
        }
    }
}
