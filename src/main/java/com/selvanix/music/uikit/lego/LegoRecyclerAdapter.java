package com.selvanix.music.uikit.lego;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.selvanix.music.uikit.LegoBean;
import com.selvanix.music.uikit.lego.adapter.LegoRecyclerViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Shows a list of beans and {@link LegoItem}s, each in the view holder that the registry names
 * for it: a LegoItem's id through the mapper's id table; a bean through the {@link LegoBean} on
 * its class, else through the mapper's class table. The mapper is ViewHolderMapper, loaded by name.
 */
public class LegoRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String MAPPER_CLASS = "com.selvanix.music.viewholder.ViewHolderMapper";
    private static Map<String, Class> sIdToVH;
    private static Map<String, Class> sClassToVH;

    private List<Object> mDataList = new ArrayList<>();
    private final List<Class<?>> mViewTypes = new ArrayList<>();
    private final List<ILegoViewHolder> mCreated = new ArrayList<>();
    private OnLegoViewHolderListener mListener;

    public void setDataList(List<?> list) {
        mDataList = list == null ? new ArrayList<>() : new ArrayList<Object>(list);
        notifyDataSetChanged();
    }

    public void swapData(List<?> list) {
        setDataList(list);
    }

    public List<Object> getDataList() {
        return mDataList;
    }

    public void setOnLegoViewHolderListener(OnLegoViewHolderListener listener) {
        mListener = listener;
    }

    /**
     * When the lifecycle is destroyed, each row created so far that is an
     * {@link IDestroyLegoViewHolder} gets onDestroy.
     */
    public void bindLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy() {
                for (ILegoViewHolder holder : mCreated) {
                    if (holder instanceof IDestroyLegoViewHolder) {
                        ((IDestroyLegoViewHolder) holder).onDestroy(holder);
                    }
                }
                mCreated.clear();
            }
        });
    }

    /**
     * The item at position as its view holder gets it: a LegoItem's data, or the bean itself.
     */
    public Object getRealItem(int position) {
        Object item = mDataList.get(position);
        return item instanceof LegoItem ? ((LegoItem) item).getData() : item;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Class<?> vhClass = viewHolderClassFor(mDataList.get(position));
        int type = mViewTypes.indexOf(vhClass);
        if (type < 0) {
            type = mViewTypes.size();
            mViewTypes.add(vhClass);
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ILegoViewHolder legoViewHolder;
        try {
            legoViewHolder = (ILegoViewHolder) mViewTypes.get(viewType).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + mViewTypes.get(viewType), e);
        }
        LegoRecyclerViewHolder holder = new LegoRecyclerViewHolder(legoViewHolder.initView(parent), legoViewHolder);
        mCreated.add(legoViewHolder);
        if (mListener != null) {
            mListener.onCreate(legoViewHolder);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((LegoRecyclerViewHolder) holder, position);
    }

    public void bindItemViewHolder(LegoRecyclerViewHolder viewHolder, int position) {
        viewHolder.getLegoViewHolder().bindData(getRealItem(position), position, null);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        ILifecycleLegoViewHolder lego = lifecycleHolder(holder);
        if (lego != null) {
            lego.onViewAttachedToWindow(lego);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        ILifecycleLegoViewHolder lego = lifecycleHolder(holder);
        if (lego != null) {
            lego.onViewDetachedFromWindow(lego);
        }
    }

    private static ILifecycleLegoViewHolder lifecycleHolder(RecyclerView.ViewHolder holder) {
        if (holder instanceof LegoRecyclerViewHolder) {
            ILegoViewHolder lego = ((LegoRecyclerViewHolder) holder).getLegoViewHolder();
            return lego instanceof ILifecycleLegoViewHolder ? (ILifecycleLegoViewHolder) lego : null;
        }
        return null;
    }

    static Class<?> viewHolderClassFor(Object item) {
        loadMapper();
        Class<?> vhClass;
        if (item instanceof LegoItem) {
            vhClass = sIdToVH.get(((LegoItem) item).getId());
        } else {
            LegoBean bean = item.getClass().getAnnotation(LegoBean.class);
            vhClass = bean != null ? bean.vhClass() : sClassToVH.get(item.getClass().getName());
        }
        if (vhClass == null) {
            throw new IllegalArgumentException("no Lego view holder for " + (item instanceof LegoItem ? ((LegoItem) item).getId() : item.getClass().getName()));
        }
        return vhClass;
    }

    private static synchronized void loadMapper() {
        if (sIdToVH != null) {
            return;
        }
        try {
            IViewHolderMapper mapper = (IViewHolderMapper) Class.forName(MAPPER_CLASS).newInstance();
            sIdToVH = mapper.idToVHMap();
            sClassToVH = mapper.classToVHMap();
        } catch (ReflectiveOperationException e) {
            // The mapper is not built in: only the LegoBean annotations name view holders.
            sIdToVH = Collections.emptyMap();
            sClassToVH = Collections.emptyMap();
        }
    }
}
