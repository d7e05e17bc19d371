/*
 * Binds one collection item into a grid cell with a square thumbnail, on top of BaseListFragment,
 * which supplies the cell view and fields such as itemWidth, category, items, selectedItem,
 * activeGrid and stickyGrid. The first bind of a view finds its children, sizes the image, applies
 * fonts and branding colours, and caches them in a holder on the view's tag. Every bind then sets
 * the texts, the bottom margin, the playing marker and the thumbnail.
 */
package com.zenritec.rave.ife.fragments;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.CollectionItem;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.ThemeUtils;

public class CollectionGridFragment extends BaseListFragment
{
  /**
   * Caches a cell's child views so that later binds of the same recycled view skip findViewById.
   */
  private class CollectionGridViewHolder
  {
    TextView additionTitle;
    TextView title;
    ImageView image;
    ProgressBar progress;
    ProgressBar mediaProgress;
  }
  
  
  @Override
  protected void bindItemView(View view, CollectionItem item, int position)
  {
    CollectionGridViewHolder holder = (CollectionGridViewHolder)view.getTag();
    // A null tag marks a view that has not been set up yet, so this block runs once per view, not
    // once per item.
    if(holder == null) {
      holder = new CollectionGridViewHolder();
      holder.image = (ImageView)view.findViewById(R.id.rw_collection_item_image);
      ViewGroup.LayoutParams params = holder.image.getLayoutParams();
      // Both sides take itemWidth, so the thumbnail is square whatever size the layout gives it.
      params.height = params.width = itemWidth;
      holder.image.setLayoutParams(params);
      
      holder.additionTitle = (TextView)view.findViewById(R.id.rw_collection_item_addition_title);
      FontUtils.applyFont(holder.additionTitle, ServerConfig.regularFontFile);
      holder.title = (TextView)view.findViewById(R.id.rw_collection_item_title);
      FontUtils.applyFont(holder.title, ServerConfig.mediumFontFile);
      
      // Branding colours are applied only when the category's view has branding; otherwise the
      // texts keep their layout colours.
      BrandingView branding = AppEnvironment.getInstance().getBrandingView(category.view);
      if (branding != null)
      {
        ThemeUtils.setTextColorOrDefault(getActivity(), holder.additionTitle, branding.guidePagePrimaryColor, branding.localGuidePagePrimaryColor);
        ThemeUtils.setTextColorOrDefault(getActivity(), holder.title, branding.guidePageSecondaryColor, branding.localGuidePageSecondaryColor);
      }
      
      holder.progress = (ProgressBar)view.findViewById(R.id.rw_collection_item_progress);
      holder.mediaProgress = (ProgressBar)view.findViewById(R.id.rw_collection_item_media_progress);
      view.setTag(holder);
    }
    // In the sticky grid only the last item gets a bottom margin, the vertical padding dimension;
    // every other cell gets zero. The zero also clears a margin left on a reused view. With 10
    // items, only position 9 gets the padding.
    if(activeGrid == stickyGrid && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
      params.setMargins(0, 0, 0, position == items.length - 1 ? getResources().getDimensionPixelSize(R.dimen.rw_collection_vertical_padding) : 0);
      view.setLayoutParams(params);
    }
    
    // Empty values are set to "" so a recycled view does not keep the previous item's text;
    // additionTitle shows item.title and title shows item.artists, both parsed as HTML.
    if(!TextUtils.isEmpty(item.title))
      holder.additionTitle.setText(Html.fromHtml(item.title));
    else
      holder.additionTitle.setText("");
    
    if(!TextUtils.isEmpty(item.artists))
      holder.title.setText(Html.fromHtml(item.artists));
    else
      holder.title.setText("");

    // The marker is visible only for the item whose mediaId matches selectedItem; GONE hides it on
    // reused cells.
    holder.mediaProgress.setVisibility(selectedItem != null && item.mediaId == selectedItem.mediaId ? View.VISIBLE : View.GONE);
    ImageLoader.loadImage(item.getThumbnailHref(), holder.image, holder.progress);
  }
}
