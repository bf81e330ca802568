/*
 * A RecyclerView that shows ads as cards, optionally after a logo, and moves on by itself.
 * configure must run before setAds: it installs the layout manager and sets the colours and style
 * that CardAdapter reads when it is built. setAds then installs the adapter and jumps to
 * firstItem. start/resume and pause/stop switch the started flag and post or remove pageTurner on
 * this view. pageTurner scrolls one card ahead and reposts itself.
 */
package com.telmeLix.customComponents;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melteVan.models.CmsItem;
import com.telmeLix.adapters.NativeAdAdapter;

import java.util.ArrayList;

/**
 * The strip of native-ad cards on the home and finish screens: a LOGO style strip starts with the
 * app logo, then one card per ad, each a page wide. While started it moves on by one card every
 * few seconds. Until setAds gives it ads it stays empty.
 */
public class NativeAdsPager extends RecyclerView {

    public enum Style {
        LOGO
    }

    /**
     * Milliseconds between two automatic page turns.
     */
    static final long PAGE_DELAY = 4000;
    /**
     * Adapter position shown when ads are set; with a logo in front, position 0 is the logo.
     */
    int firstItem;
    Style style;
    int logoId;
    int titleColor;
    int buttonColor;
    int backgroundColor;
    /**
     * Remembers that paging was asked for, so ads arriving after start() still begin turning in
     * setAds.
     */
    boolean started;

    public NativeAdsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the look before any ad arrives: the card shown first, the header style and its logo, the
     * direction (vertical or across), the cards' title and button text colours and the strip's
     * background while it shows ads.
     */
    public void configure(int firstItem, Style style, int logoId, boolean vertical, int titleColor, int buttonColor, int backgroundColor) {
        this.firstItem = firstItem;
        this.style = style;
        this.logoId = logoId;
        this.titleColor = titleColor;
        this.buttonColor = buttonColor;
        this.backgroundColor = backgroundColor;
        setLayoutManager(new LinearLayoutManager(getContext(), vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Shows the ads as cards. An empty list leaves the strip empty.
     */
    public void setAds(Activity activity, ArrayList<CmsItem> ads) {
        if (ads == null || ads.size() == 0) {
            // Clearing the adapter removes stale cards; the background colour is left as it was.
            setAdapter(null);
            return;
        }
        setAdapter(new CardAdapter(activity, ads));
        // The strip takes its background colour only once there are ads to show.
        setBackgroundColor(backgroundColor);
        scrollToPosition(firstItem);
        if (started) {
            start();
        }
    }

    public void start() {
        started = true;
        // The old callback is removed first, so repeated start or resume calls never post two
        // turners, which would page twice as fast.
        removeCallbacks(pageTurner);
        // A single card or no adapter posts nothing, but started stays true so a later setAds can
        // begin paging.
        if (getAdapter() != null && getAdapter().getItemCount() > 1) {
            postDelayed(pageTurner, PAGE_DELAY);
        }
    }

    public void resume() {
        start();
    }

    public void pause() {
        started = false;
        removeCallbacks(pageTurner);
    }

    public void stop() {
        pause();
    }

    /**
     * The app is closing: stops paging and lets the cards go.
     */
    public void onExit() {
        stop();
        // Dropping the adapter releases the cards and the ads they hold; a later setAds builds a
        // new one.
        setAdapter(null);
    }

    Runnable pageTurner = new Runnable() {
        @Override
        public void run() {
            LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
            // Wraps to the start: with a logo and 3 ads (4 items), first visible 3 gives (3+1)%4 =
            // 0. When nothing is visible, NO_POSITION (-1) also gives 0.
            int next = (manager.findFirstVisibleItemPosition() + 1) % getAdapter().getItemCount();
            smoothScrollToPosition(next);
            // Reposting from inside run keeps the cycle going until pause or stop removes the
            // callback.
            postDelayed(this, PAGE_DELAY);
        }
    };

    /**
     * NativeAdAdapter's ad card for every ad, after the logo when the style is LOGO.
     */
    class CardAdapter extends NativeAdAdapter {
        /**
         * View type of the logo; ad cards use 1, so the two never share recycled holders.
         */
        static final int TYPE_LOGO = 2;

        CardAdapter(Activity activity, ArrayList<CmsItem> ads) {
            super(activity, ads);
            // Colours set in configure are copied into NativeAdAdapter's fields before the first
            // card is bound.
            titleTextColor = titleColor;
            buttonTextColor = buttonColor;
            // Cards are sized from the strip's current height, which is 0 if the strip has not
            // been laid out when setAds runs.
            itemSize = getHeight();
            updateLayoutParams();
        }

        boolean hasLogo() {
            // A logoId of 0 means no logo even in LOGO style, and then the ads start at position
            // 0.
            return style == Style.LOGO && logoId != 0;
        }

        @Override
        public int getItemViewType(int position) {
            return hasLogo() && position == 0 ? TYPE_LOGO : 1;
        }

        @Override
        public int getItemCount() {
            // The logo, when present, adds one item ahead of the ads.
            return ads.size() + (hasLogo() ? 1 : 0);
        }

        @Override
        public BaseAdViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == TYPE_LOGO) {
                ImageView logo = new ImageView(viewGroup.getContext());
                // The logo is as tall as the strip, and adjustViewBounds lets its width follow the
                // image's aspect ratio.
                logo.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT));
                logo.setAdjustViewBounds(true);
                logo.setImageResource(logoId);
                // Wrapped in BaseAdViewHolder, so it fits the adapter's holder type.
                return new BaseAdViewHolder(logo);
            }
            return super.onCreateViewHolder(viewGroup, viewType);
        }
    }
}
