/*
 * Binds each row of a detail-style collection list: a thumbnail sized from the base fragment's
 * itemWidth and itemHeight, an HTML-rendered title, and a subtitle that depends on the item's type
 * (episode count or runtime in minutes). The three subtitle format strings are resolved once in
 * onViewCreated and reused on every bind, so bindItemView relies on onViewCreated having run
 * first. View lookups, fonts and branding colours are set up once per row view and cached in a
 * holder stored as the view's tag. A second progress bar marks the row whose mediaId matches the
 * selected item.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.ife.common.util.time.TimeFormatter;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.CollectionItem;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;

public class CollectionDetailListFragment extends BaseListFragment {
    /**
     * Format strings resolved from the theme in onViewCreated and passed to String.format in
     * bindItemView; minutesFormat takes the runtime in minutes, and the episode formats take
     * totalMediaItems.
     */
    private String minutesFormat;
    private String episodesFormat;
    private String episodeFormat;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Resolved after the view exists so getContext() is available; every later bind reuses
        // these values instead of resolving them per row.
        this.minutesFormat = ThemeUtils.resolveString(this.getContext(), UiResourceKey.STR_DETAILS_MIN);
        this.episodesFormat = ThemeUtils.resolveString(this.getContext(), UiResourceKey.STR_DETAILS_EPISODES);
        this.episodeFormat = ThemeUtils.resolveString(this.getContext(), UiResourceKey.STR_DETAILS_EPISODE);
    }

    @Override
    protected void bindItemView(View view, CollectionItem collectionItem, int position) {
        // The holder is null only on the first bind of a newly inflated view; a recycled view
        // keeps the holder set at the end of this block.
        CollectionDetailListFragment.DetailViewHolder holder = (CollectionDetailListFragment.DetailViewHolder)view.getTag();
        if(holder == null) {
            holder = new CollectionDetailListFragment.DetailViewHolder();
            holder.imageView = (ImageView)view.findViewById(R.id.rw_collection_item_image);
            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
            // Sizing happens only when the holder is created, so views that already carry a holder
            // are not resized if itemWidth or itemHeight change later.
            layoutParams.width = this.itemWidth;
            layoutParams.height = this.itemHeight;
            holder.imageView.setLayoutParams(layoutParams);
            holder.titleView = (TextView)view.findViewById(R.id.rw_collection_item_title);
            FontUtils.applyFont(holder.titleView, ServerConfig.mediumFontFile);
            holder.subtitleView = (TextView)view.findViewById(R.id.rw_collection_item_addition_title);
            FontUtils.applyFont(holder.subtitleView, ServerConfig.regularFontFile);
            holder.progressBar = (ProgressBar)view.findViewById(R.id.rw_collection_item_progress);
            holder.mediaProgressBar = (ProgressBar)view.findViewById(R.id.rw_collection_item_media_progress);
            // Branding colours come from the current category's view; with no branding, both text
            // views keep their layout colours.
            BrandingView brandingView = AppEnvironment.getInstance().getBrandingView(category.view);
            if(brandingView != null) {
                ThemeUtils.setTextColorOrDefault(this.getContext(), holder.titleView, brandingView.guidePagePrimaryColor, brandingView.localGuidePagePrimaryColor);
                ThemeUtils.setTextColorOrDefault(this.getContext(), holder.subtitleView, brandingView.guidePageSecondaryColor, brandingView.localGuidePageSecondaryColor);
            }

            view.setTag(holder);
        }

        if(this.activeGrid == this.stickyGrid && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            // The margin is set on every bind, not only at creation, because a recycled view can
            // move between the last position and any other; for example, with 5 items, position 4
            // gets rw_collection_vertical_padding and positions 0 to 3 are reset to 0.
            layoutParams.setMargins(0, 0, 0, position == this.items.length - 1?this.getResources().getDimensionPixelSize(R.dimen.rw_collection_vertical_padding):0);
            view.setLayoutParams(layoutParams);
        }

        com.zenritec.rave.ife.utils.ImageLoader.loadImage(collectionItem.getThumbnailHref(), holder.imageView, holder.progressBar);
        if(!TextUtils.isEmpty(collectionItem.title)) {
            holder.titleView.setText(Html.fromHtml(collectionItem.title));
        } else {
            holder.titleView.setText("");
        }

        // A switch on a String throws NullPointerException when the value is null, so
        // collectionItem.type must be set.
        switch(collectionItem.type) {
            case "SingleEpisode":
            case "BoxedEpisode":
                // The singular format is used only for exactly 1; for example, 3 (or 0) picks
                // episodesFormat.
                holder.subtitleView.setText(String.format(collectionItem.totalMediaItems == 1?this.episodeFormat:this.episodesFormat, collectionItem.totalMediaItems));
                break;
            case "VIDEO":
                // runtimeSeconds is scaled by 1000 before TimeFormatter.toMinutes, so that call
                // receives milliseconds.
                long min = TimeFormatter.toMinutes(collectionItem.runtimeSeconds * 1000);
                holder.subtitleView.setText(String.format(this.minutesFormat, min));
                break;
            default:
                // Other types clear the subtitle so a recycled row does not keep text from its
                // previous item.
                holder.subtitleView.setText("");
        }

        // Only the row whose mediaId equals the selected item's shows this bar; every row hides it
        // when nothing is selected.
        holder.mediaProgressBar.setVisibility(this.selectedItem != null && collectionItem.mediaId == this.selectedItem.mediaId?View.VISIBLE:View.GONE);
    }

    private class DetailViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView subtitleView;
        ProgressBar progressBar;
        ProgressBar mediaProgressBar;

        private DetailViewHolder() {
        }
    }
}
