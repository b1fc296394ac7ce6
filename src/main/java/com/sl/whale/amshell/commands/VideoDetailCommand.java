/*
 * Maps the command parameters onto the extras of the product screen and launches it. Two extra
 * layouts are built: a non-empty type that is not recognized keeps the product id, dynamic type
 * and type, while an empty or recognized type uses article_id as the product key and adds the
 * comment id.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sl.whale.product.WhaleProductActivity;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.manager.ActivityStarter;

/**
 * 视频评论详情
 */

@BindCommand(alias = "expectopatronum://videoDetailPage")
public class VideoDetailCommand extends AMShellCommand {
    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {

        /*
        * type ： 以下参数：
         *  WhaleProductActivity.Extras.productKey()--跳转产品详情页
         *  WhaleProductActivity.Extras.pvType()--跳转产品pv页
         *  WhaleProductActivity.Extras.pictureType()--跳转产品详情的画面表达
         *  WhaleProductActivity.Extras.videoType()--视频相关组件
         */

        String article_id = params.getString("article_id", "");
        // A missing comment_id becomes 0 and is passed on as is.
        long comment_id = params.getLong("comment_id", 0);

        String type = params.getString(WhaleProductActivity.Extras.typeKey(), "");
        String productId = params.getString(WhaleProductActivity.Extras.productKey(), "");
        long dynamicTypeKey = params.getLong(WhaleProductActivity.Extras.dynamicTypeKey(), 0);
        Bundle bundle = new Bundle();
        // This branch is taken only for a non-empty type that matches none of the five known
        // values productKey, pvType, pictureType, videoType and articleType.
        if(!TextUtils.isEmpty(type) && (!WhaleProductActivity.Extras.productKey().equals(type)
                && !WhaleProductActivity.Extras.pvType().equals(type)
                && !WhaleProductActivity.Extras.pictureType().equals(type)
                && !WhaleProductActivity.Extras.videoType().equals(type)
                && !WhaleProductActivity.Extras.articleType().equals(type))) {
            bundle.putString(WhaleProductActivity.Extras.productKey(), productId);
            bundle.putLong(WhaleProductActivity.Extras.dynamicTypeKey(), dynamicTypeKey);
            bundle.putString(WhaleProductActivity.Extras.typeKey(), type);

        } else {
            // An empty type defaults to pvType; article_id "a1", comment_id 7 and no type give
            // productKey "a1", typeKey pvType and commentId 7.
            String createType = TextUtils.isEmpty(type) ? WhaleProductActivity.Extras.pvType() : type;
            bundle.putString(WhaleProductActivity.Extras.productKey(), article_id);
            bundle.putString(WhaleProductActivity.Extras.typeKey(), createType);
            bundle.putLong(WhaleProductActivity.Extras.commentIdKey(), comment_id);

        }


        ActivityStarter.launchActivity(WhaleProductActivity.class, bundle);
    }
}
