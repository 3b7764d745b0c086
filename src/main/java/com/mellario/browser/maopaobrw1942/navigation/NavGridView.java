/*
 * Shows the items of a NavGridData as grid cells, each with a title and an icon, and passes taps
 * on to one View.OnClickListener. The adapter exists only after setData, and each call installs a
 * new one over the given data. Icons come from WebViewPageAdvertDao as NavImgData. A cell whose
 * image is not loaded yet shows the image the dao gives for null, and the grid redraws once the
 * load finishes.
 */
package com.mellario.browser.maopaobrw1942.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.tab.WebViewPageAdvertDao;

/** A grid of cards or links; a tapped cell goes to the listener with its item as tag. */
public class NavGridView extends GridView {

    private NavGridData mData;
    private View.OnClickListener mOnGridClickListener;

    public NavGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Tap handling is set once here. The listener receives only the cell view, so it has to
        // read the item from the tag that getView puts on that view.
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnGridClickListener != null) {
                    mOnGridClickListener.onClick(view);
                }
            }
        });
    }

    public void setOnGridClickListener(View.OnClickListener listener) {
        mOnGridClickListener = listener;
    }

    public void setData(NavGridData data) {
        mData = data;
        setAdapter(new GridAdapter());
    }

    private class GridAdapter extends BaseAdapter {

        public int getCount() {
            return mData.getCount();
        }

        public Object getItem(int position) {
            return mData.getItem(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is; its tag, title and icon are all overwritten
            // below, so nothing from its old item remains.
            View cell = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.navgrid_cell, parent, false);
            Object item = getItem(position);
            cell.setTag(item);
            String title;
            String image;
            // Any item that is not a Card is cast to ImageLink, so NavGridData must hold only
            // these two types or this throws ClassCastException.
            if (item instanceof Card) {
                title = ((Card) item).getTitle();
                image = ((Card) item).getImage();
            } else {
                title = ((ImageLink) item).getTitle();
                image = ((ImageLink) item).getImage();
            }
            ((TextView) cell.findViewById(R.id.navgridtitle)).setText(title);
            ImageView icon = (ImageView) cell.findViewById(R.id.navgridicon);
            WebViewPageAdvertDao dao = WebViewPageAdvertDao.getInstance(getContext());
            NavImgData imgData = dao.getImage(image);
            // A bitmap that is already loaded is shown at once. Otherwise the null-image fallback
            // fills the cell and mRedraw is registered, so a later finished load rebinds the
            // cells.
            if (imgData.getBitmap() != null) {
                icon.setImageBitmap(imgData.getBitmap());
            } else {
                icon.setImageBitmap(dao.getImage(null).getBitmap());
                imgData.addOnLoadedListener(mRedraw);
            }
            return cell;
        }

        /** Shows a loaded image in every cell that uses it. */
        private final Runnable mRedraw = new Runnable() {
            public void run() {
                // Rebinding makes each visible cell run getView again and pick up bitmaps that
                // have loaded since. Because the same runnable is added each time, the image's
                // listener set keeps it only once.
                notifyDataSetChanged();
            }
        };
    }
}
