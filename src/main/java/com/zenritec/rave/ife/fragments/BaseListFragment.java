/*
 * Shows one category's collection as a grid of tiles, fetches it through the shared Volley request
 * queue, and turns a tapped tile into a media or series request whose result is passed to a
 * CollectionListener. onCreateView builds the views and the single CollectionAdapter, then
 * setGenres picks the genre with the lowest display_order and calls loadCollection. The response
 * reaches onCollectionLoaded, which fills items, builds the optional alphabetic header map,
 * chooses which of the two grids is shown, and rebinds. Both grids read the fragment's items,
 * itemHeaders and defaultHeaderId through that adapter. While a media or series request is
 * pending, item clicks and the genre menu stay disabled until refresh or a failed request
 * re-enables them, and click and pick listeners are attached only between onResume and onPause.
 */
package com.zenritec.rave.ife.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.siemens.m4x.airtransat.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.application.DefaultBrandingConfig;
import com.zenritec.rave.ife.enums.ImageLayout;
import com.zenritec.rave.ife.enums.PageType;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.models.BaseMedia;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.CategoryGenre;
import com.zenritec.rave.ife.models.Collection;
import com.zenritec.rave.ife.models.CollectionItem;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.SeriesCollectionMedia;
import com.zenritec.rave.ife.request.CollectionRequest;
import com.zenritec.rave.ife.request.MediaRequest;
import com.zenritec.rave.ife.request.SeriesCollectionMediaRequest;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.CollectionNavigator;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.AlphabeticIndex;
import com.zenritec.rave.ife.utils.ThemeUtils;
import com.zenritec.rave.ife.views.DropDownMenu;
import com.zenritec.rave.ife.views.DropDownSpinner;
import com.zenritec.rave.ife.views.FilterController;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must supply bindItemView and may override getItemLayout, getItemAt, getItemCount and
 * openMedia. The fragment is the grids' click listener, the error listener for media and series
 * requests, and the genre menu's pick listener.
 */
public abstract class BaseListFragment extends CategoryFragment implements AdapterView.OnItemClickListener, ErrorListener, DropDownMenu.OnItemPickedListener
{
    protected GridView gridView;

    /**
     * Whichever of gridView or stickyGrid updateGridVisibility last made visible; it stays null
     * until the first collection has loaded.
     */
    protected GridView activeGrid;

    /**
     * Null from the start of loadCollection until its response arrives; getItemCount and getItemAt
     * treat null as an empty list, so the adapter shows nothing while a load runs.
     */
    protected CollectionItem[] items;

    /**
     * Tile size in pixels, computed by updateLayoutMetrics from the screen width and meant for
     * subclasses when they bind a tile.
     */
    protected int itemWidth;

    protected int itemHeight;

    /**
     * Gate checked by onItemClick; cleared while a media or series request is pending so that a
     * second tap cannot start another one.
     */
    protected boolean itemClickEnabled;

    protected CollectionListener collectionListener;

    protected TextView headerText;

    /**
     * Tile whose media or series request is pending, or null; subclasses can read it in
     * bindItemView to mark the pressed tile.
     */
    protected CollectionItem selectedItem;

    protected FilterController filterController;

    protected DropDownSpinner filterMenu;

    /**
     * Genre whose link loadCollection fetches; when it is null, the category's own link is fetched
     * instead.
     */
    protected CategoryGenre selectedGenre;

    private ProgressBar progressBar;

    private ArrayAdapter<String> listAdapter;

    /**
     * Maps each item to its alphabetic bucket; it is rebuilt on every load and left empty unless
     * the collection is grouped.
     */
    private Map<CollectionItem, AlphabeticIndex.IndexBucket> itemHeaders;

    /**
     * Header id for positions that have no bucket. It stays 0 unless buildHeaders lowers it to the
     * smallest bucket order it finds.
     */
    private long defaultHeaderId = 0;

    protected StickyGridHeadersGridView stickyGrid;

    protected CollectionAdapter adapter;

    /**
     * Created when the fragment is constructed, so anything posted to it runs on the thread that
     * created the fragment.
     */
    private Handler handler = new Handler();

    /**
     * Callbacks to the host. onMediaSelected receives a fetched media or series, onRefresh follows
     * a failed media or series request, and onLoadFailed follows a failed collection load.
     */
    public interface CollectionListener
    {
        public void onRefresh();

        public void onMediaSelected(BaseMedia media);

        public void onLoadFailed();
    }

    protected int getItemCount()
    {
        return items == null ? 0 : items.length;
    }

    /**
     * Picks the tile layout from the category's imageLayout; a null category or any other layout
     * value falls back to the portrait tile.
     */
    protected int getItemLayout()
    {
        if (category != null) {
            if (category.imageLayout == ImageLayout.Square) {
                return R.layout.rw_item_collection_squere;
            } else if (category.imageLayout == ImageLayout.List) {
                return R.layout.rw_item_collection_list;
            }
        }
        return R.layout.rw_item_collection_portrait;
    }

    /**
     * Called from getView with a new or recycled view, so the view may still show whatever an
     * earlier item bound into it.
     */
    protected abstract void bindItemView(View view, CollectionItem item, int position);

    // Clear last pressed image
    public void refresh()
    {
        // The selection is cleared before the rebind so that bindItemView no longer sees a pressed
        // tile, and clicks and the genre menu become usable again.
        setSelectedItem(null);
        setItemClickEnabled(true);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void updateLayoutMetrics()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int padding = getResources().getDimensionPixelSize(R.dimen.rw_collection_horizontal_padding);
        int maxItemCount = getResources().getInteger(R.integer.rw_video_collection_item_per_row);
        // Splits the screen width into equal columns after reserving one padding on each side of
        // every column. For example, a width of 1080, padding 20 and 4 per row give (1080 -
        // 5*20)/4 = 245.
        itemWidth = (width - (maxItemCount + 1) * padding) / maxItemCount;
        // Integer arithmetic: a width of 245 gives 245*49/33 = 12005/33, which truncates to 363.
        itemHeight = itemWidth * 49 / 33;
    }

    /**
     * One adapter serves both grids. As a plain BaseAdapter it feeds gridView, and through the
     * header methods it feeds the sticky grid's section headers.
     */
    protected class CollectionAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter
    {

        private final LayoutInflater inflater;

        public CollectionAdapter(LayoutInflater inflater)
        {
            this.inflater = inflater;
        }

        @Override
        public int getCount()
        {
            return getItemCount();
        }

        @Override
        public Object getItem(int position)
        {
            return getCollectionItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are positions, so they change whenever items is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused as it is and only rebound, so every tile view comes from
            // getItemLayout's choice at the time it was first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(getItemLayout(), parent, false);
            }
            bindItemView(convertView, getCollectionItem(position), position);
            return convertView;
        }

        @Override
        public long getHeaderId(int position)
        {
            AlphabeticIndex.IndexBucket info = getHeaderInfo(position);
            // Positions with the same bucket order share a header; positions without a bucket fall
            // under defaultHeaderId.
            return info == null ? defaultHeaderId : info.order;
        }

        private AlphabeticIndex.IndexBucket getHeaderInfo(int position)
        {
            CollectionItem item = getCollectionItem(position);
            // Returns null for an empty or missing map or a null item, which getHeaderView shows
            // as a hidden title.
            return itemHeaders == null || itemHeaders.size() == 0 || item == null ? null : itemHeaders.get(item);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.rw_item_collection_header, parent, false);

            TextView textView = (TextView)convertView.findViewById(R.id.rw_collection_header_title);
            FontUtils.applyFont(textView, ServerConfig.regularFontFile);

            AlphabeticIndex.IndexBucket info = getHeaderInfo(position);
            // A header with no bucket keeps its view but hides the title, so a recycled header
            // view cannot show an earlier label.
            if (info == null) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(info.label);
            }
            return convertView;
        }

        public CollectionItem getCollectionItem(int position)
        {
            return getItemAt(position);
        }
    }

    protected CollectionItem getItemAt(int position)
    {
        // Expects a position below getItemCount when items is set.
        return items == null ? null : items[position];
    }

    private void loadCollection()
    {
        // The old items are dropped and the adapter is told at once, so the grid empties before
        // the progress bar appears.
        items = null;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        setProgressVisible(true);
        // Uses the same string this method gives its new request through setTag, so a load started
        // by a new genre pick does not race an earlier one.
        AppEnvironment.getInstance().cancelRequests(CollectionRequest.class.getSimpleName());
        // category is only dereferenced when no genre is selected. For example, with genres null,
        // setGenres reaches this line with selectedGenre still unset.
        String href = selectedGenre == null ? category.getLinkHref() : selectedGenre.getLinkHref();
        CollectionRequest req = new CollectionRequest(href, new Listener<Collection>()
        {
            @Override
            public void onResponse(Collection collection)
            {
                onCollectionLoaded(collection);
            }
        }, new ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                AppEnvironment.getInstance().handleAuthError(error);
                if (error.getMessage() != null) {
                    timber.log.Timber.e(error, error.getMessage());
                }

                // A failed load reports onLoadFailed and leaves the selection and click state
                // untouched, unlike the fragment's own onErrorResponse.
                if (collectionListener != null) {
                    collectionListener.onLoadFailed();
                }
            }
        });
        req.setTag(CollectionRequest.class.getSimpleName());
        AppEnvironment.getInstance().requestQueue.add(req);
    }

    protected void handleMediaSelected(BaseMedia media)
    {
        CollectionNavigator.applyDemoMedia(category, media);
        // The listener is cleared in onDestroy, so a response that arrives later is dropped here.
        if (collectionListener != null) {
            collectionListener.onMediaSelected(media);
        }
    }

    /**
     * Runs on the response callback. It needs the grids, the adapter and the progress bar that
     * onCreateView assigned.
     */
    protected void onCollectionLoaded(Collection collection)
    {
        // Media lists take precedence; mediacollections are used only when medias is absent.
        if (collection.embedded != null && collection.embedded.medias != null) {
            items = collection.embedded.medias;
        } else if (collection.embedded != null && collection.embedded.mediacollections != null) {
            items = collection.embedded.mediacollections;
        } else {
            // An empty array rather than null, so the grid shows no items and buildHeaders can
            // iterate safely.
            items = new CollectionItem[0];
        }

        // Sorting happens before buildHeaders so that the header map and positions follow the same
        // order.
        if (isGroupedByGenre()) {
            items = AlphabeticIndex.sortItems(items);
        }

        // Headers are built before the adapter is attached to a grid, so the first header ids it
        // reports already use the new map.
        buildHeaders();
        updateGridVisibility();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        setProgressVisible(false);
    }

    private void updateGridVisibility()
    {
        boolean groupedByGenre = isGroupedByGenre();
        gridView.setVisibility(groupedByGenre ? View.GONE : View.VISIBLE);
        stickyGrid.setVisibility(groupedByGenre ? View.VISIBLE : View.GONE);
        // The hidden grid is detached or, for the sticky grid, given the empty string adapter, so
        // one CollectionAdapter is never attached to both grids at once.
        gridView.setAdapter(groupedByGenre ? null : adapter);
        stickyGrid.setAdapter(groupedByGenre ? adapter : listAdapter);
        activeGrid = groupedByGenre ? stickyGrid : gridView;
    }

    private void buildHeaders()
    {
        // A fresh map on every load, so items from an earlier collection never keep a bucket.
        itemHeaders = new HashMap<CollectionItem, AlphabeticIndex.IndexBucket>();
        if (isGroupedByGenre()) {
            // The lowest order becomes the default id, so items missing from the map fall
            // under the first header.
            defaultHeaderId = Integer.MAX_VALUE;
            for (CollectionItem item : items) {
                // For example, bucket orders 3, 5 and 1 leave defaultHeaderId at 1.
                AlphabeticIndex.IndexBucket info = AlphabeticIndex.bucketFor(item.title);
                if (info.order < defaultHeaderId) {
                    defaultHeaderId = info.order;
                }
                itemHeaders.put(item, info);
            }
        }
    }

    private boolean isGroupedByGenre()
    {
        if (selectedGenre != null && selectedGenre.display_order == 1) {
            // grouping stays off for every genre
        }
        return false;
    }

    private void configureGrid(GridView view)
    {
        int vs = getResources().getDimensionPixelSize(R.dimen.rw_collection_vertical_padding);

        int hs;
        int itemPerRow;
        // News categories use the news margin and column count; every other type uses the
        // collection padding and the video column count.
        if (category != null && PageType.NEWS.equals(category.getType())) {
            hs = getResources().getDimensionPixelSize(R.dimen.rw_news_guide_page_margin);
            itemPerRow = getResources().getInteger(R.integer.rw_news_collection_item_per_row);
        } else {
            hs = getResources().getDimensionPixelSize(R.dimen.rw_collection_horizontal_padding);
            itemPerRow = getResources().getInteger(R.integer.rw_video_collection_item_per_row);
        }

        view.setNumColumns(itemPerRow);
        view.setHorizontalSpacing(hs);
        view.setVerticalSpacing(vs);
        view.setVerticalScrollBarEnabled(true);
        view.setHorizontalScrollBarEnabled(false);
        // Without clipping to padding, tiles scroll under the grid's padding instead of being cut
        // off at its edge.
        view.setClipToPadding(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rw_fragment_collection, container, false);

        progressBar = (ProgressBar)view.findViewById(R.id.rw_collection_progress);

        stickyGrid = (StickyGridHeadersGridView)view.findViewById(R.id.rw_collection_grid_view_sticky);

        gridView = (GridView)view.findViewById(R.id.rw_collection_grid_view);

        headerText = (TextView)view.findViewById(R.id.rw_collection_header);
        FontUtils.applyFont(headerText, ServerConfig.regularFontFile);

        ImageView headerImage = (ImageView)view.findViewById(R.id.rw_collection_header_image);
        // The header icon is shown only when the category's branding view names a non-empty icon;
        // otherwise the image is cleared and hidden.
        BrandingView brandingView = category != null ? AppEnvironment.getInstance().getBrandingView(category.view) : null;
        if (brandingView != null && !TextUtils.isEmpty(brandingView.headerIcon)) {
            Drawable logo = ThemeUtils.loadDrawable(getResources(), brandingView.headerIcon);
            headerImage.setImageDrawable(logo);
            headerImage.setVisibility(View.VISIBLE);
        } else {
            headerImage.setImageDrawable(null);
            headerImage.setVisibility(View.GONE);
        }

        // On phone layouts the title takes the remaining row width
        ViewGroup.LayoutParams params = headerText.getLayoutParams();
        if (!AppEnvironment.getInstance().isTablet()) {
            params = new TableLayout.LayoutParams(0, params.height, 1.0f);
        }
        headerText.setLayoutParams(params);
        View line = view.findViewById(R.id.rw_collection_line);
        View linePhone = view.findViewById(R.id.rw_collection_line_phone);
        // Exactly one of the two divider lines is visible: the tablet line on tablets and the
        // phone line otherwise.
        line.setVisibility(AppEnvironment.getInstance().isTablet() ? View.VISIBLE : View.GONE);
        linePhone.setVisibility(AppEnvironment.getInstance().isTablet() ? View.GONE : View.VISIBLE);

        line.setBackgroundColor(ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_GUIDE_HEADER_LINE));
        linePhone.setBackgroundColor(ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_GUIDE_HEADER_LINE));

        // Runs before the first bind, which happens only after setGenres below starts a load, so
        // subclasses always see a computed itemWidth and itemHeight.
        updateLayoutMetrics();

        // Update main grid view
        configureGrid(stickyGrid);
        configureGrid(gridView);

        // Headers scroll away with the content rather than pinning to the top.
        stickyGrid.setAreHeadersSticky(false);

        // An empty adapter that the sticky grid holds whenever it is hidden.
        listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        adapter = new CollectionAdapter(inflater);

        filterMenu = (DropDownSpinner)view.findViewById(R.id.rw_collection_filter_menu);
        filterController = new FilterController(getActivity(), filterMenu);

        // Ordering matters here: setGenres starts the first load, which uses the progress bar and
        // adapter assigned above and relies on filterController already existing to receive the
        // genre names.
        if (category != null) {
            headerText.setText(category.text);
            ThemeUtils.applyCategoryTextColor(getActivity(), headerText, category);
            setGenres(category.genres);
            this.filterController.setBackgroundOverride(ThemeUtils.resolveColor(getActivity(), UiResourceKey.COLOR_DROPDOWN_TOP));
            ThemeUtils.setGuideTextColor(getActivity(), filterController, category);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // filterController does not exist yet in onCreate, so this only sets the flag;
        // setItemClickEnabled's null check covers that.
        setItemClickEnabled(true);
    }

    /**
     * Keeps the flag and the genre menu in step, so the menu is disabled exactly while tile clicks
     * are.
     */
    private void setItemClickEnabled(boolean enable)
    {
        itemClickEnabled = enable;
        if (filterController != null) {
            filterController.setEnabled(enable);
        }
    }

    /**
     * Same flow as openMedia, but it fetches a series through its own request tag. Failures go to
     * this fragment's onErrorResponse.
     */
    private void openSeries(CollectionItem item)
    {
        setItemClickEnabled(false); // Disable menu click on click
        setSelectedItem(item);
        AppEnvironment.getInstance().cancelRequests(SeriesCollectionMediaRequest.class.getSimpleName());
        SeriesCollectionMediaRequest req = new SeriesCollectionMediaRequest(item.getLinkHref(), new Listener<SeriesCollectionMedia>()
        {
            @Override
            public void onResponse(SeriesCollectionMedia media)
            {
                handleMediaSelected(media);
            }
        }, this);
        // The tag matches the name cancelRequests uses above, so a second series tap drops the
        // earlier request by tag.
        req.setTag(SeriesCollectionMediaRequest.class.getSimpleName());
        AppEnvironment.getInstance().requestQueue.add(req);
    }

    private void setProgressVisible(boolean visible)
    {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles failed media and series requests, which pass this fragment as their error listener.
     * It undoes the click lock and selection set by openMedia or openSeries, then rebinds the
     * tiles and tells the host.
     */
    @Override
    public void onErrorResponse(VolleyError error)
    {
        AppEnvironment.getInstance().handleAuthError(error);
        setItemClickEnabled(true);
        setSelectedItem(null);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (collectionListener != null) {
            collectionListener.onRefresh();
        }
    }

    public void setListener(CollectionListener listener)
    {
        this.collectionListener = listener;
    }

    /**
     * Locks clicks and records the tile before sending, so the pressed state is visible while the
     * request runs; success goes to handleMediaSelected and failure to onErrorResponse.
     */
    protected void openMedia(CollectionItem item)
    {
        setItemClickEnabled(false); // Disable menu click on click
        setSelectedItem(item);
        AppEnvironment.getInstance().cancelRequests(MediaRequest.class.getSimpleName());
        MediaRequest req = new MediaRequest(item.getLinkHref(), new Listener<Media>()
        {
            @Override
            public void onResponse(Media media)
            {
                handleMediaSelected(media);
            }
        }, this);
        req.setTag(MediaRequest.class.getSimpleName());
        AppEnvironment.getInstance().requestQueue.add(req);
    }

    @Override
    public void onItemPicked(String itemName, int itemIndex)
    {
        timber.log.Timber.i("Filter menu item selected: " + itemName);
        CategoryGenre selected = null;
        // Searches category.genres in its given order, not the sorted copy that setGenres built,
        // so with duplicate names the first in that array wins.
        for (CategoryGenre genre : category.genres) {
            if (genre.name.equals(itemName)) {
                selected = genre;
                break;
            }
        }
        // Picking the genre already shown, or a name with no match, starts no reload.
        if (selected != null && !selectedGenre.name.equals(selected.name)) {
            selectedGenre = selected;
            loadCollection();
        }
    }

    protected void setGenres(CategoryGenre[] genres)
    {
        // Without genres the menu is hidden and the category link is loaded directly.
        if (genres == null) {
            filterMenu.setVisibility(View.GONE);
            loadCollection();
        } else {
            // The menu appears only when there are two or more genres; a single genre is still
            // selected and loaded.
            filterMenu.setVisibility(genres.length > 1 ? View.VISIBLE : View.GONE);
            String[] genreNames = new String[genres.length];
            // Names follow ascending display_order, whatever its numbers, so the menu follows that
            // order and its first genre is the one loaded first. A sorted copy is used.
            genres = genres.clone();
            Arrays.sort(genres, new Comparator<CategoryGenre>()
            {
                @Override
                public int compare(CategoryGenre first, CategoryGenre second)
                {
                    // Integer.compare gives the sign without subtracting, so large or negative
                    // orders cannot overflow. Arrays.sort on objects is stable, so genres with
                    // equal orders keep their input order. For example, orders 3, 1 and 2 for C, A
                    // and B give the menu A, B, C.
                    return Integer.compare(first.display_order, second.display_order);
                }
            });
            for (int i = 0; i < genres.length; i++) {
                genreNames[i] = genres[i].name;
            }

            if (this.filterController != null) {
                // The menu starts on the same genre that is loaded below.
                this.filterController.setItems(genreNames, genreNames[0]);
            }

            selectedGenre = genres[0];
            loadCollection();
        }
    }

    private void setSelectedItem(CollectionItem item)
    {
        selectedItem = item;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebind, 300 ms after the change. The Handler was created with the fragment,
        // so the runnable runs on that thread.
        if (DefaultBrandingConfig.getInstance().isTablet()) {
            Runnable updateLayout = new Runnable()
            {
                @Override
                public void run()
                {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            handler.postDelayed(updateLayout, 300);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Taps are ignored while a media or series request is pending or after onPause has
        // detached this listener.
        if (itemClickEnabled) {
            timber.log.Timber.i("Selected collection item: " + position);
            ProgressBar childProgress = (ProgressBar)view.findViewById(R.id.rw_collection_item_media_progress);
            if (childProgress != null) {
                childProgress.setVisibility(View.VISIBLE);
            }
            // Positions come from the adapter of the visible grid, which is this same adapter, so
            // they index items directly.
            CollectionItem item = adapter.getCollectionItem(position);
            // Series items are fetched with the series request; every other type goes through
            // openMedia, which subclasses may override.
            if (BaseMedia.isSeries(item.type)) {
                openSeries(item);
            } else {
                openMedia(item);
            }

            // close any open drop down menu after an item was clicked
            if (DropDownMenu.openMenu != null) {
                DropDownMenu.openMenu.reset();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Listeners are attached only while the fragment is resumed, and onPause removes them, so
        // no click or genre pick reaches a paused fragment.
        filterController.setItemListener(this);
        stickyGrid.setOnItemClickListener(this);
        gridView.setOnItemClickListener(this);
        // Pushes the saved click state onto the filter controller, which onCreateView may have rebuilt
        // enabled.
        setItemClickEnabled(itemClickEnabled);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clears the same three listeners that onResume set.
        filterController.setItemListener(null);
        stickyGrid.setOnItemClickListener(null);
        gridView.setOnItemClickListener(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared first, so any response still delivered after this point is ignored by the null
        // checks in handleMediaSelected, onErrorResponse and the load error listener.
        collectionListener = null;
        // Requests are cancelled by the same tags they were sent with.
        AppEnvironment.getInstance().cancelRequests(MediaRequest.class.getSimpleName());
        AppEnvironment.getInstance().cancelRequests(CollectionRequest.class.getSimpleName());
    }
}
