/*
 * A ListView fed through a small data interface. It can wrap the selection at either end and can
 * hide itself or its parent after a period without input. setDataAndView installs an adapter that
 * reads the data source and the item layout on each call. Key, touch and generic motion events
 * each restart the auto-hide countdown before the list handles them.
 */
package b00li.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class CustomListView extends ListView {
    /**
     * Supplies the count and the items, and fills an inflated item view. The item layout's root
     * must be a ViewGroup, because getView casts to it.
     */
    public static interface IDataList {
        int getCount();

        Object getItem(int position);

        void fillView(View itemView, int position, Object item);
    }

    protected IDataList _dataList;
    private int _viewResourceId = -1;
    private boolean _loop = false;
    private boolean _hideParent = false;
    private int _autoHide = 0;
    private Handler _handler;

    public CustomListView(Context context) {
        super(context);
        _initListView();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initListView();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _initListView();
    }

    /**
     * This constructor does not call _initListView, so it leaves sound effects on.
     */
    @SuppressLint("NewApi")
	public CustomListView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void _initListView() {
        Log.v("CustomListView", "set listview focus audio mute");
        setSoundEffectsEnabled(false);
    }

    public void setDataAndView(IDataList dataList, int viewId) {
        _dataList = dataList;
        _viewResourceId = viewId;

        setAdapter(new BaseAdapter() {
            public int getCount() {
                if (_dataList == null)
                    return 0;

                return _dataList.getCount();
            }

            public Object getItem(int position) {
                if (_dataList == null)
                    return null;

                return _dataList.getItem(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView,
                    ViewGroup parent) {
                // Without an item layout or a data source, the recycled view is returned as it is,
                // which is null for a new row.
                if (_viewResourceId == -1)
                    return convertView;

                if (_dataList == null)
                    return convertView;

                // Inflated with no parent, so the layout attributes on the item root are not
                // applied.
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(
                            _viewResourceId, null);

                if (convertView != null)
                    _dataList.fillView((ViewGroup) convertView, position,
                            _dataList.getItem(position));

                return convertView;
            }
        });
    }

    public void setHideParent(boolean hideParent) {
        _hideParent = hideParent;
    }

    public void setLoop(boolean loop) {
        _loop = loop;
    }

    public boolean getLoop() {
        return _loop;
    }

    /**
     * Any pending hide is dropped first, so each call restarts the countdown. With 5000 ms, an
     * event at 0 schedules the hide for 5000, and another event at 3000 moves it to 8000. A value
     * of 0 only cancels. Nothing here shows the view again, and while it is invisible no hide is
     * scheduled.
     */
    public void setAutoHide(int autoHide) {
        _autoHide = autoHide;
        if (_handler != null)
            _handler.removeCallbacksAndMessages(null);

        if (autoHide != 0) {
            if (_handler == null)
                _handler = new Handler();

            if (getTargetView().getVisibility() == View.VISIBLE) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getTargetView().setVisibility(View.INVISIBLE);
                    }
                }, autoHide);
            }
        }
    }

    public int getAutoHide() {
        return _autoHide;
    }

    /**
     * With hideParent set, the parent is the view that gets hidden.
     */
    public View getTargetView() {
        if (_hideParent)
            return (View) getParent();

        return this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        setAutoHide(_autoHide);
        // Wrapping applies only when loop is on and a data source is set. The key is always passed
        // on to ListView afterwards.
        if (!_loop || _dataList == null)
            return super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int item = getSelectedItemPosition();

            // Up on the first row jumps to the last row, and down on the last row jumps to the
            // first. Other keys and rows are left to ListView.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && item == 0) {
                setSelection(getCount() - 1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && item == getCount() - 1) {
                setSelection(0);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        setAutoHide(_autoHide);
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setAutoHide(_autoHide);
        return super.onTouchEvent(event);
    }
}
