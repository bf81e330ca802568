// Stand-in for me.crosswall.photo.pick.views.CustomPickPhotoView, the app maker's customised photo
// picker (no public artifact). A grid of the JPEG and PNG files in the device's DCIM and Pictures
// folders (with their subfolders), newest first. A tap selects a photo, shown by the tick, up to
// the maximum; a second tap deselects it. Pre-installed cells given with setPreInstalledItems come
// first. The Activity it lives in gets the PickListener and PreInstalledItemListener calls; the
// ProgressSetter hears about loads.
// Native ads given with setNativeAds are kept but not drawn: the CMS stand-in delivers none.
package me.crosswall.photo.pick.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melteVan.models.CmsItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.crosswall.photo.pick.PickMode;
import me.crosswall.photo.pick.ui.listener.PickListener;
import me.crosswall.photo.pick.ui.listener.PreInstalledItemListener;

public class CustomPickPhotoView extends RecyclerView {

    /** Hears when the grid starts loading, when the load is done and when its spinner can go. */
    public interface ProgressSetter {
        void showLoading();

        void onLoadingComplete();

        void onLoadingHidden();
    }

    private ProgressSetter progressSetter;
    private int itemLayout;
    private int spanCount;
    private PickMode mode;
    private int maxSelected;
    private int noPictureId;
    private int tickId;
    private boolean loaded;
    private final ArrayList<String> photos = new ArrayList<String>();
    private final ArrayList<String> selected = new ArrayList<String>();
    private final ArrayList<Object> preInstalledItems = new ArrayList<Object>();
    private ArrayList<CmsItem> nativeAds;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CustomPickPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressSetter(ProgressSetter progressSetter) {
        this.progressSetter = progressSetter;
    }

    /**
     * Lays the grid out and loads it. Of the caller's arguments, the flag, the two numbers after the
     * tick and the last one (true, 0, 3, -1) set options of the real picker that this one does
     * not have; adTextColor would colour ad cells, which are not drawn.
     */
    public void setup(int itemLayout, int spanCount, PickMode mode, int maxSelected, boolean option, int noPictureId, int tickId,
                      int option1, int option2, int adTextColor, int option3) {
        this.itemLayout = itemLayout;
        this.spanCount = spanCount;
        this.mode = mode;
        this.maxSelected = maxSelected;
        this.noPictureId = noPictureId;
        this.tickId = tickId;
        setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        setAdapter(new PhotoAdapter());
        reload();
    }

    /**
     * Lists the photos again. The list reaches the grid through the main looper, so the caller
     * finishes what it is doing first; the ProgressSetter hears of the first completed load once
     * and of the spinner's end every time.
     */
    public void reload() {
        if (progressSetter != null) {
            progressSetter.showLoading();
        }
        final ArrayList<File> found = new ArrayList<File>();
        listPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), found);
        listPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), found);
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                photos.clear();
                for (File file : found) {
                    photos.add(file.getAbsolutePath());
                }
                selected.retainAll(photos);
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
                if (progressSetter != null) {
                    if (!loaded) {
                        loaded = true;
                        progressSetter.onLoadingComplete();
                    }
                    progressSetter.onLoadingHidden();
                }
            }
        });
    }

    private void listPhotos(File folder, ArrayList<File> found) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                listPhotos(file, found);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                found.add(file);
            }
        }
    }

    public ArrayList<String> getSelectedImages() {
        return selected;
    }

    public void setMaxSelected(int maxSelected) {
        this.maxSelected = maxSelected;
    }

    /**
     * Selects the photo at this path as a tap would. False when the grid does not hold it.
     */
    public boolean selectImage(String path) {
        if (!photos.contains(path)) {
            return false;
        }
        if (!selected.contains(path)) {
            pick(path);
        }
        return true;
    }

    /** Deselects the photo at this path. */
    public void deselectImage(String path) {
        if (selected.contains(path)) {
            deselect(path);
        }
    }

    /** Deselects every photo. */
    public void clearSelection() {
        for (String path : new ArrayList<String>(selected)) {
            deselect(path);
        }
    }

    /** The pre-installed cells (drawable ids) shown before the photos; a tap reports the index to PreInstalledItemListener. */
    public void setPreInstalledItems(ArrayList<Object> items) {
        preInstalledItems.clear();
        preInstalledItems.addAll(items);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void setNativeAds(ArrayList<CmsItem> ads) {
        nativeAds = ads;
    }

    /** Empties the grid and drops pending loads; the view is not used again. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        setAdapter(null);
        photos.clear();
        selected.clear();
        nativeAds = null;
    }

    private PickListener listener() {
        return getContext() instanceof PickListener ? (PickListener) getContext() : null;
    }

    private void tapped(String path) {
        if (selected.contains(path)) {
            deselect(path);
        } else {
            pick(path);
        }
    }

    /** In single mode a new photo replaces the selected one; otherwise the maximum holds. */
    private void pick(String path) {
        if (mode == PickMode.SINGLE && selected.size() > 0) {
            deselect(selected.get(0));
        }
        if (selected.size() >= maxSelected) {
            if (listener() != null) {
                listener().onMaxSelectionReached(path);
            }
            return;
        }
        select(path);
    }

    private void select(String path) {
        selected.add(path);
        getAdapter().notifyDataSetChanged();
        if (listener() != null) {
            listener().onSelectionChanged(path);
            if (selected.size() == maxSelected) {
                listener().onAllSelected(path);
            }
        }
    }

    private void deselect(String path) {
        selected.remove(path);
        getAdapter().notifyDataSetChanged();
        if (listener() != null) {
            listener().onSelectionCleared(path);
        }
    }

    /** A thumbnail about one cell wide, or null when the file cannot be read. */
    private Bitmap decodeThumbnail(String path) {
        int cell = getWidth() > 0 ? getWidth() / spanCount : 256;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= cell) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    class Cell extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView tick;

        Cell(View view) {
            super(view);
            String pkg = view.getContext().getPackageName();
            image = (ImageView) view.findViewById(view.getResources().getIdentifier("image", "id", pkg));
            tick = (ImageView) view.findViewById(view.getResources().getIdentifier("tick", "id", pkg));
            tick.setImageResource(tickId);
        }
    }

    class PhotoAdapter extends RecyclerView.Adapter<Cell> {

        @Override
        public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Cell(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
        }

        @Override
        public void onBindViewHolder(Cell cell, int position) {
            if (position < preInstalledItems.size()) {
                final int index = position;
                cell.image.setImageResource((Integer) preInstalledItems.get(index));
                cell.tick.setVisibility(View.GONE);
                cell.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getContext() instanceof PreInstalledItemListener) {
                            ((PreInstalledItemListener) getContext()).onPreInstalledItemClick(index);
                        }
                    }
                });
                return;
            }
            final String path = photos.get(position - preInstalledItems.size());
            Bitmap thumbnail = decodeThumbnail(path);
            if (thumbnail != null) {
                cell.image.setImageBitmap(thumbnail);
            } else {
                cell.image.setImageResource(noPictureId);
            }
            cell.tick.setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            cell.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    tapped(path);
                }
            });
        }

        @Override
        public int getItemCount() {
            return preInstalledItems.size() + photos.size();
        }
    }
}
