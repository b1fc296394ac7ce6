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
import com.sl.whale.search.model.resp.WhaleSearchUserResp;

import java.util.HashMap;
import java.util.Map;

/**
 * 搜索用户ViewHolder: avatar, name and text of a user found; a tap opens the user's profile.
 */
@LegoViewHolder(bean = WhaleSearchUserResp.class)
public class WhaleSearchUserViewHolder implements ILegoViewHolder {
    private View mView;
    private RemoteImageView mAvatar;
    private TextView mName;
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
        mAvatar = mView.findViewById(R.id.cover);
        mName = mView.findViewById(R.id.title1);
        mDesc = mView.findViewById(R.id.title2);
        return mView;
    }

    @Override
    public void bindData(Object data, int position, Bundle argument) {
        if (!(data instanceof WhaleSearchUserResp)) {
            return;
        }
        final WhaleSearchUserResp user = (WhaleSearchUserResp) data;
        ImageLoader.load(mAvatar, user.getHeadFile(), new ImageConfig.Builder().resize(60, 60).build());
        mName.setText(user.getName());
        mDesc.setText(user.getDesc());
        mView.setOnClickListener(v -> {
            if (mLegoViewHolderListener != null) {
                Map<Object, Object> properties = new HashMap<>();
                properties.put("", user.getUserid());
                mLegoViewHolderListener.onTrack("", properties, user);
            }
            NavigatorBuilder.from("expectopatronum://userDetailPage").withKeyString("targetId", user.getUserid()).open();
        });
    }
}
