package com.sl.whale.search.view.viewholder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvanix.music.image.ImageConfig;
import com.selvanix.music.image.ImageLoader;
import com.selvanix.music.image.view.RemoteImageView;
import com.selvanix.music.navigator.NavigatorBuilder;
import com.selvanix.music.uikit.LegoViewHolder;
import com.selvanix.music.uikit.lego.ILegoViewHolder;
import com.sl.whale.R;
import com.sl.whale.base.LegoViewHolderListener;
import com.sl.whale.search.model.resp.WhaleSearchTopicResp;

import java.util.HashMap;
import java.util.Map;

/**
 * 搜索话题ViewHolder: a topic found; a tap opens the topic's page.
 */
@LegoViewHolder(bean = WhaleSearchTopicResp.class)
public class WhaleSearchTopicViewHolder implements ILegoViewHolder {
    private View mView;
    private RemoteImageView mCover;
    private TextView mTitle;
    private TextView mDesc;
    private LegoViewHolderListener mLegoViewHolderListener;

    public LegoViewHolderListener getMLegoViewHolderListener() {
        return mLegoViewHolderListener;
    }

    public void setMLegoViewHolderListener(LegoViewHolderListener listener) {
        mLegoViewHolderListener = listener;
    }

    @Override
    public View initView(ViewGroup parent) {
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.whale_searchuser_viewholder_layout, parent, false);
        mCover = mView.findViewById(R.id.cover);
        mTitle = mView.findViewById(R.id.title1);
        mDesc = mView.findViewById(R.id.title2);
        return mView;
    }

    @Override
    public void bindData(Object data, int position, Bundle argument) {
        if (!(data instanceof WhaleSearchTopicResp)) {
            return;
        }
        final WhaleSearchTopicResp topic = (WhaleSearchTopicResp) data;
        ImageLoader.load(mCover, topic.getCover(), new ImageConfig.Builder().resize(60, 60).build());
        mTitle.setText("#" + topic.getTitle());
        mDesc.setText(topic.getDesc());
        mView.setOnClickListener(v -> {
            if (mLegoViewHolderListener != null) {
                Map<Object, Object> properties = new HashMap<>();
                properties.put("", String.valueOf(topic.getId()));
                mLegoViewHolderListener.onTrack("", properties, topic);
            }
            NavigatorBuilder.from("expectopatronum://topicDetailPage").withKeyNumber("topicId", topic.getId()).open();
        });
    }
}
