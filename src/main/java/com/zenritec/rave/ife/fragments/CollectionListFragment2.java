/*
 * Binds rows of a news-style collection list with thumbnails, titles, dates, publishers and, on
 * tablets, synopses. updateLayoutMetrics makes itemHeight equal to itemWidth after the superclass
 * computes its metrics, and bindItemView applies both to the thumbnail, which gives the square
 * images. The first bind of a row view finds its children, applies fonts, the video-indicator
 * image and branding colours, and caches them in a holder stored as the view's tag. Each later
 * bind only refills text, toggles the video indicator through hasVideo and starts the thumbnail
 * load. CollectionNavigator decides video status when news mode is on and is also applied to the
 * synopsis and publisher views after their text is set.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.CollectionItem;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.CollectionNavigator;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.ThemeUtils;

/**
 * Displays the items of a Collection as a list with square thumbnails.
 */
public class CollectionListFragment2 extends BaseListFragment {


    /**
     * With newsEnabled set, the answer comes only from CollectionNavigator.isOddMedia.
     * Otherwise a null item, or one without a movie asset, gives false.
     */
    private boolean hasVideo(CollectionItem collectionItem) {
        if (CollectionNavigator.newsEnabled) {
            return CollectionNavigator.isOddMedia(collectionItem);
        }
        return collectionItem != null && collectionItem.hasMovieAsset();
    }

    @Override
    protected int getItemLayout() {
        // Row layout inflated by the base list fragment for each item.
        return R.layout.rw_item_collection_list;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Only delegates; unlike the detail list, this fragment resolves no format strings.
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    protected void bindItemView(View v, CollectionItem item, int position) {
        // A recycled view already carries its holder, so the setup block below runs once per
        // inflated view.
        ItemViewHolder holder = (ItemViewHolder) v.getTag();

        if (holder == null) {
            holder = new ItemViewHolder();

            holder.imageView = (ImageView) v.findViewById(R.id.rw_collection_item_image);
            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
            // Once updateLayoutMetrics has run, itemHeight equals itemWidth, so a width of 200
            // pixels gives a 200 by 200 thumbnail.
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            holder.imageView.setLayoutParams(layoutParams);

            holder.titleView = (TextView) v.findViewById(R.id.rw_collection_item_title);
            FontUtils.applyFont(holder.titleView, ServerConfig.regularFontFile);

            holder.videoIndicatorView = (ImageView) v.findViewById(R.id.rw_collection_item_video_indicator);
            // The indicator image is set once here; only its visibility changes per bind.
            ThemeUtils.setImageThemed(holder.videoIndicatorView, UiResourceKey.NEWS_VIDEO_INDICATOR);

            // On tablets the title is laid out left of the video indicator so the two don't
            // overlap. The title's layout params must be RelativeLayout params for this cast to
            // work.
            if(AppEnvironment.getInstance().isTablet()) {
                ((RelativeLayout.LayoutParams)holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.rw_collection_item_video_indicator);
            }

            holder.publisherView = (TextView) v.findViewById(R.id.rw_collection_item_publisher);
            FontUtils.applyFont(holder.publisherView, ServerConfig.regularFontFile);

            holder.displayDateView = (TextView) v.findViewById(R.id.rw_collection_item_display_date);
            FontUtils.applyFont(holder.displayDateView, ServerConfig.regularFontFile);

            // Off tablets, synopsisView stays null. The text updates below are under the same tablet
            // check.
            if(AppEnvironment.getInstance().isTablet()) {
                holder.synopsisView = (TextView) v.findViewById(R.id.rw_collection_item_synopsis);
                FontUtils.applyFont(holder.synopsisView, ServerConfig.regularFontFile);
            }

            holder.progressBar = (ProgressBar) v.findViewById(R.id.rw_collection_item_progress);

            BrandingView brandingView = AppEnvironment.getInstance().getBrandingView(category.view);
            if (brandingView != null) {
                ThemeUtils.setTextColorOrDefault(getContext(), holder.titleView,
                        brandingView.guidePagePrimaryColor,
                        brandingView.localGuidePagePrimaryColor);

                ThemeUtils.setTextColorOrDefault(getContext(), holder.publisherView,
                        brandingView.guidePageSecondaryColor,
                        brandingView.localGuidePageSecondaryColor);

                ThemeUtils.setTextColorOrDefault(getContext(), holder.synopsisView,
                        brandingView.guidePagePrimaryColor,
                        brandingView.localGuidePagePrimaryColor);
            }

            v.setTag(holder);
        }


        if (activeGrid == stickyGrid && v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // Only the last item gets bottom padding
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Non-last positions are set to 0 rather than left alone, because a recycled view that
            // was last may be rebound at another position.
            layoutParams.setMargins(0, 0, 0, position == items.length - 1 ? getResources().getDimensionPixelSize(R.dimen.rw_collection_vertical_padding) : 0);
            v.setLayoutParams(layoutParams);
        }

        if (!TextUtils.isEmpty(item.title)) {
            holder.titleView.setText(Html.fromHtml(item.title));
        } else {
            holder.titleView.setText("");
        }

        // The display date is parsed as HTML like the title, and cleared when empty so recycled
        // rows lose old dates.
        if (!TextUtils.isEmpty(item.displayDate)) {
            holder.displayDateView.setText(Html.fromHtml(item.displayDate));
        } else {
            holder.displayDateView.setText("");
        }

        // This check must give the same answer as the one at holder creation, since synopsisView
        // is only found on tablets.
        if(AppEnvironment.getInstance().isTablet()) {
            if (!TextUtils.isEmpty(item.synopsis)) {
                holder.synopsisView.setText(Html.fromHtml(item.synopsis));
            } else {
                holder.synopsisView.setText("");
            }

            // Called after the synopsis text is set, so it acts on the current item's text rather
            // than the previous one's.
            CollectionNavigator.setGearboxText(holder.synopsisView);

        }

        // Recomputed on every bind because a recycled row may go from a video item to a non-video
        // one.
        holder.videoIndicatorView.setVisibility(hasVideo(item) ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(item.publisher)) {
            // The publisher is wrapped in italic tags and the whole string is parsed as HTML, so
            // "Daily News" shows as italic Daily News and any markup inside the publisher is
            // rendered too.
            holder.publisherView.setText(Html.fromHtml("<i>" + item.publisher + "</i>"));
        } else {
            holder.publisherView.setText("");
        }

        // Runs after the publisher text is set, so it sees this item's text.
        CollectionNavigator.setAfpText(holder.publisherView);

        // The progress bar is handed to the loader with the image view for the duration of the
        // load.
        ImageLoader.loadImage(item.getThumbnailHref(), holder.imageView, holder.progressBar);
    }


    @Override
    protected void updateLayoutMetrics() {
        super.updateLayoutMetrics();
        // Overrides the height computed by the superclass so rows use square thumbnails.
        itemHeight = itemWidth;
    }


    /**
     * Cached child views of one row; synopsisView stays null off tablets.
     */
    private class ItemViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView publisherView;
        ImageView videoIndicatorView;
        TextView synopsisView;
        TextView displayDateView;
        ProgressBar progressBar;
    }


}
