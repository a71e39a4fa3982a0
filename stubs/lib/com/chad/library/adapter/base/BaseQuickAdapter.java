// Replacement for BaseRecyclerViewAdapterHelper 2.x (com.chad.library), which is not served:
// the members the app calls, over RecyclerView.Adapter; load more fires when the last row binds.
package com.chad.library.adapter.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private final int layoutResId;
    private List<T> mData = new ArrayList<>();
    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private boolean loadMoreEnable, loading, loadEnd;

    public BaseQuickAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    protected abstract void convert(K helper, T item);

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        loadMoreEnable = loadMoreListener != null;
        loading = false;
        loadEnd = false;
        notifyDataSetChanged();
    }

    public void addData(T item) {
        mData.add(item);
        notifyItemInserted(mData.size() - 1);
    }

    public void addData(Collection<? extends T> items) {
        mData.addAll(items);
        notifyItemRangeInserted(mData.size() - items.size(), items.size());
    }

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // Counts only the data rows, and no load-more footer row is ever added;
        // BaseRecyclerViewAdapterHelper 2.x also counts header, footer and load-more rows here.
        return mData.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        // Always builds a plain BaseViewHolder and casts it to K, so a subclass given as K is
        // never created; the library instantiates the declared K subclass.
        return (K) new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, mData.get(position));
        if (position == mData.size() - 1 && loadMoreEnable && !loading && !loadEnd) {
            loading = true;
            recyclerView.post(() -> loadMoreListener.onLoadMoreRequested());
        }
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        this.loadMoreListener = listener;
        this.recyclerView = recyclerView;
        loadMoreEnable = true;
    }

    /**
     * Turns load more off while the rows do not fill the list (checked once laid out).
     */
    public void disableLoadMoreIfNotFullPage(RecyclerView recyclerView) {
        loadMoreEnable = false;
        if (loadMoreListener == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.postDelayed(() -> loadMoreEnable = lm.findLastCompletelyVisibleItemPosition() + 1 != getItemCount()
                || lm.findFirstCompletelyVisibleItemPosition() != 0, 50);
    }

    /** The page came in; more may follow. */
    public void loadMoreComplete() {
        loading = false;
    }

    /** The page failed; the next bind of the last row asks again. */
    public void loadMoreFail() {
        // The library shows a fail footer that retries when tapped; this stub only clears loading.
        loading = false;
    }

    /** No more pages. */
    public void loadMoreEnd() {
        loading = false;
        loadEnd = true;
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }
}
