/*
 * Shows one tab of the commodity grid, filtered to a single type. newInstance stores the type and
 * the full item list in the arguments. initData reads them back and keeps only the matching items,
 * using the RecyclerView that initView set up. A tap on an item is passed to the host activity's
 * selectCommodity, and the host must be MergeQrCodeActivity or CommodityListActivity for the tap
 * to do anything.
 */
package com.solretro.collectmoneyapplication.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.CommodityListAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseFragment;
import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;

import java.util.ArrayList;

public class CommodityListFragment extends AppBaseFragment implements CommodityListAdapter.OnItemClickListener {

    private RecyclerView rv_commodity_list;
    private CommodityListAdapter mCommodityListAdapter;
    private ArrayList<CommodityInfoBean> mInfoBeanList;
    /**
     * -1 is the initial selection given to the adapter. setSelectId replaces it later.
     */
    private long mSelectCommodityInfoBeanId = -1;
    private int mShowType;

    /**
     * No-argument constructor, which Android uses when it recreates a fragment. The type is then
     * restored from the arguments in initData.
     */
    public CommodityListFragment() {
    }

    public CommodityListFragment(int type) {
        mShowType = type;
    }

    /**
     * position is used as the type value (1, 2 or 3 from CommodityListActivity). The whole
     * unfiltered list goes into the arguments.
     */
    public static CommodityListFragment newInstance(int position, ArrayList<CommodityInfoBean> infoBean) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", position);
        bundle.putParcelableArrayList("data", infoBean);
        CommodityListFragment commodityListFragment = new CommodityListFragment(position);
        commodityListFragment.setArguments(bundle);
        return commodityListFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_commodity_info;
    }

    @Override
    protected void initData() {
        Bundle arguments = getArguments();
        ArrayList<CommodityInfoBean> list = null;
        if (arguments != null) {
            list = arguments.getParcelableArrayList("data");
            // The type from the arguments overrides the constructor value, so recreated instances
            // get the right type too.
            mShowType = arguments.getInt("type");
        }
        mInfoBeanList = new ArrayList<>();
        if (list != null) {
            // Keeps only items of this page's type. For example, items of types 1, 2 and 1 on a
            // page of type 1 leave two items.
            for (CommodityInfoBean c : list) {
                if (c.getType() == mShowType) {
                    mInfoBeanList.add(c);
                }
            }
        }
        mCommodityListAdapter = new CommodityListAdapter(mContext, mInfoBeanList, mSelectCommodityInfoBeanId, this);
        rv_commodity_list.setAdapter(mCommodityListAdapter);
    }

    /**
     * Maps type 1, 2 and 3 to their tab title strings. Any other type returns 0.
     */
    public int getFragmentTitle() {
        if (mShowType == 1) {
            return R.string.classic;
        } else if (mShowType == 2) {
            return R.string.life;
        } else if (mShowType == 3) {
            return R.string.god_of_wealth;
        }
        return 0;
    }

    public void setSelectId(long selectCommodityInfoBeanId) {
        mSelectCommodityInfoBeanId = selectCommodityInfoBeanId;
        // Before initData has created the adapter, only the field is updated, and initData passes
        // it on later.
        if (mCommodityListAdapter != null) {
            mCommodityListAdapter.setSelectId(selectCommodityInfoBeanId);
            mCommodityListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initView(View view) {
        rv_commodity_list = view.findViewById(R.id.rv_commodity_list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2, GridLayoutManager.VERTICAL, false);
        rv_commodity_list.setLayoutManager(gridLayoutManager);
        MyItemDecoration myItemDecoration = new MyItemDecoration(mContext, 0, 30, getResources().getColor(R.color.public_bg));
        rv_commodity_list.addItemDecoration(myItemDecoration);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void uiHandlerMessage(Message msg) {

    }


    @Override
    public void onItemClick(View view, int position) {
        // position indexes the filtered list, not the shared one.
        CommodityInfoBean commodityInfoBean = mInfoBeanList.get(position);
        if (getActivity() instanceof MergeQrCodeActivity) {
            ((MergeQrCodeActivity) getActivity()).selectCommodity(commodityInfoBean);
        } else if (getActivity() instanceof CommodityListActivity) {
            ((CommodityListActivity) getActivity()).selectCommodity(commodityInfoBean);
        }
    }
}
