/*
 * Binds collection items into list rows with a thumbnail and a title, and changes three steps of
 * BaseListFragment's flow. A loaded collection is first handed to
 * CollectionNavigator.loadEmbeddedCollection and then to the base handling. Opening media goes
 * through CollectionNavigator when its eReaderEnabled flag is set. The genre filter menu is hidden
 * for a null or single-genre input. Row setup runs once per recycled view and is cached in a
 * holder on the view's tag.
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
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.CategoryGenre;
import com.zenritec.rave.ife.models.Collection;
import com.zenritec.rave.ife.models.CollectionItem;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.CollectionNavigator;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.ThemeUtils;

public class CollectionListFragment extends BaseListFragment
{
  /**
   * Caches a row's child views on the row's tag so a recycled row is set up only once.
   */
  private class CollectionListViewHolder
  {
    TextView title;
    TextView additionTitle;
    ImageView image;
    ProgressBar progress;
    ProgressBar mediaProgress;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    // Only delegates to the base class.
    super.onViewCreated(view, savedInstanceState);
  }
  
  /**
   * {@inheritDoc}
   * @see com.zenritec.rave.ife.fragments.BaseListFragment#bindItemView(android.view.View, com.zenritec.rave.ife.models.CollectionItem, int)
   */
  @Override
  protected void bindItemView(View view, CollectionItem item, int position)
  {
    CollectionListViewHolder holder = (CollectionListViewHolder)view.getTag();
    if(holder == null) {
      holder = new CollectionListViewHolder();
      holder.image = (ImageView)view.findViewById(R.id.rw_collection_item_image);
      ViewGroup.LayoutParams params = holder.image.getLayoutParams();
      // Unlike the grid cell, width and height come from separate fields, so the list thumbnail
      // need not be square.
      params.width = itemWidth;
      params.height = itemHeight;
      holder.image.setLayoutParams(params);

      holder.title = (TextView)view.findViewById(R.id.rw_collection_item_title);
      FontUtils.applyFont(holder.title, ServerConfig.mediumFontFile);
      holder.additionTitle = (TextView)view.findViewById(R.id.rw_collection_item_addition_title);
      FontUtils.applyFont(holder.additionTitle, ServerConfig.regularFontFile);
      holder.progress = (ProgressBar)view.findViewById(R.id.rw_collection_item_progress);
      holder.mediaProgress = (ProgressBar)view.findViewById(R.id.rw_collection_item_media_progress);
      
      // The category colour is applied first; when branding exists, its primary colour, set next,
      // replaces it on the title.
      ThemeUtils.applyCategoryTextColor(getActivity(), holder.title, category);
      BrandingView branding = AppEnvironment.getInstance().getBrandingView(category.view);
      if (branding != null)
      {
        ThemeUtils.setTextColorOrDefault(getActivity(), holder.title, branding.guidePagePrimaryColor, branding.localGuidePagePrimaryColor);
        ThemeUtils.setTextColorOrDefault(getActivity(), holder.additionTitle, branding.guidePageSecondaryColor, branding.localGuidePageSecondaryColor);
      }

      view.setTag(holder);
    }
    // Only the title gets item text in this bind; the empty case sets "" so a recycled row drops
    // the old title.
    if(!TextUtils.isEmpty(item.title))
      holder.title.setText(Html.fromHtml(item.title));
    else
      holder.title.setText("");
    
    // The playing marker shows only for the item whose mediaId matches selectedItem, and is GONE
    // on every other row.
    holder.mediaProgress.setVisibility(selectedItem != null && item.mediaId == selectedItem.mediaId ? View.VISIBLE : View.GONE);
    ImageLoader.loadImage(item.getThumbnailHref(), holder.image, holder.progress);
  }
  
  /**
   * {@inheritDoc}
   * @see com.zenritec.rave.ife.fragments.BaseListFragment#onCollectionLoaded(com.zenritec.rave.ife.models.Collection)
   */
  @Override
  protected void onCollectionLoaded(Collection result)
  {
    // The embedded collection is passed with the current selectedGenre before the base class
    // processes the same result.
    CollectionNavigator.loadEmbeddedCollection(getActivity(), selectedGenre, result);
    super.onCollectionLoaded(result);
  }
  
  /**
   * {@inheritDoc}
   * @see com.zenritec.rave.ife.fragments.BaseListFragment#openMedia(com.zenritec.rave.ife.models.CollectionItem)
   */
  @Override
  protected void openMedia(CollectionItem item)
  {
    // With eReaderEnabled set, the item goes to CollectionNavigator.toMediaCallback together with
    // collectionListener, and the base open path is skipped.
    if(CollectionNavigator.eReaderEnabled)
      CollectionNavigator.toMediaCallback(item, collectionListener);
    else
      super.openMedia(item);
  }
  
  /**
   * {@inheritDoc}
   * @see com.zenritec.rave.ife.fragments.BaseListFragment#setGenres(com.zenritec.rave.ife.models.CategoryGenre[])
   */
  @Override
  protected void setGenres(CategoryGenre[] input)
  {
    // The base class handles the genres first; the menu is hidden afterwards so its result is not
    // overridden.
    super.setGenres(input);
    
    // Null or exactly one genre hides the filter menu; an empty array does not match this check
    // and leaves the menu as the base class set it.
    if(input == null || input.length == 1)
      filterMenu.setVisibility(View.GONE);
  }
}
