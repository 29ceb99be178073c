/*
 * Base RecyclerView adapter that inflates one fixed layout for every row and leaves holder
 * creation to buildHolder and binding to bindData. The item count comes from the list given to the
 * constructor, and it is 0 when that list is null.
 */
package com.zenleria.bogo828.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 通用的RecyclerView适配器：子类只需创建ViewHolder并绑定数据
 */
public abstract class SimpleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List mList;
	private int mLayoutId;
	private LayoutInflater mInflater;

	public SimpleRecyclerViewAdapter(List list, int layoutId, Context context) {
		mList = list;
		mLayoutId = layoutId;
		mInflater = LayoutInflater.from(context);
	}

	public abstract RecyclerView.ViewHolder buildHolder(View view);

	public abstract void bindData(RecyclerView.ViewHolder viewHolder, int position);

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with the parent so it gets layout params, but not attached, because
		// RecyclerView attaches the view itself.
		return buildHolder(mInflater.inflate(mLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindData(holder, position);
	}

	@Override
	public int getItemCount() {
		return mList == null ? 0 : mList.size();
	}
}
