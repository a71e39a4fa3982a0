/*
 * Lists goods in a RecyclerView inside a SwipeRefreshLayout. A pull-down or a scroll to the end
 * calls the RefreshListener, whose owner fetches a page and hands it back through setData. A tap
 * on a row goes to the OnItemClickListener.
 */
package com.pelvador.cantonfair.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseDialog;
import com.pelvador.cantonfair.data.GoodsListResponse;

import java.util.List;

/**
 * The broadcast's goods: pull to refresh, load more, a tap pushes a good to the screen.
 */
public class ProDialog extends BaseDialog {
    private final SwipeRefreshLayout refreshLayout;
    private final RecyclerView recyclerView;
    private final BaseQuickAdapter<GoodsListResponse.DataBean, BaseViewHolder> adapter;
    private RefreshListener refreshListener;
    private OnItemClickListener itemClickListener;

    public ProDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_pro);
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Each row binds the name and price and gets its own click listener holding that row's
        // item, so a tap reports the item bound to the row at that moment.
        adapter = new BaseQuickAdapter<GoodsListResponse.DataBean, BaseViewHolder>(R.layout.item_pro) {
            @Override
            protected void convert(BaseViewHolder helper, final GoodsListResponse.DataBean item) {
                helper.setText(R.id.tv_name, item.getName());
                helper.setText(R.id.tv_price, item.getPrice());
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at tap time, so one set after the rows are shown
                        // still receives taps.
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(item);
                        }
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
        // setRefreshListener must be called before the user can pull, because this callback and
        // the load-more one use the listener without checking it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshListener.onRefresh();
            }
        });
        // Load more is attached to the RecyclerView and asks for the next page when the last row
        // scrolls into view.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                refreshListener.loadMore();
            }
        }, recyclerView);
    }

    /**
     * A first page replaces the list, a later one is appended; an empty later page ends loading.
     */
    public void setData(List<GoodsListResponse.DataBean> data, boolean append) {
        // Stops the pull spinner for both kinds of page, so it also ends when the refresh came
        // from a pull.
        refreshLayout.setRefreshing(false);
        if (!append) {
            adapter.setNewData(data);
            // If the first page does not fill the screen, load more is turned off, since the list
            // cannot scroll to its end.
            adapter.disableLoadMoreIfNotFullPage(recyclerView);
        } else if (data == null || data.isEmpty()) {
            // Shows the end state, and no more load requests come until a new first page is set.
            adapter.loadMoreEnd();
        } else {
            adapter.addData(data);
            // For example, 10 goods appended after 10 give 20 rows, and the next scroll to the end
            // may ask for another page.
            adapter.loadMoreComplete();
        }
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    public interface RefreshListener {
        void onRefresh();

        void loadMore();
    }

    public interface OnItemClickListener {
        void onItemClick(GoodsListResponse.DataBean dataBean);
    }
}
