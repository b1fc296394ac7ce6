/*
 * Supplies the two lookup tables that IViewHolderMapper asks for, which relate list rows to the
 * view holder classes that display them. One table is keyed by short string ids, the other by
 * fully qualified class names written as strings. Both are rebuilt as new HashMaps on every call
 * and share no state. Most class-name entries pair a model or response class with its view holder.
 * The view holder and model imports serve only as class literals for the map values.
 */
package com.selvanix.music.viewholder;

import com.sl.whale.comment.viewholder.WhaleAtUserTitleViewHolder;
import com.sl.whale.comment.viewholder.WhaleAtUserViewHolder;
import com.sl.whale.comment.viewholder.WhaleChildCommentViewHolder;
import com.sl.whale.comment.viewholder.WhaleExpandCommentViewHolder;
import com.sl.whale.comment.viewholder.WhaleRootCommentViewHolder;
import com.sl.whale.discover.viewholder.RecommendTopicViewHolder;
import com.sl.whale.discover.viewholder.UserWorksItemViewHolder;
import com.sl.whale.discover.viewholder.UserWorksViewHolder;
import com.sl.whale.discover.viewholder.WhaleBannerViewHolder;
import com.sl.whale.feeds.viewholder.FeedViewHolder;
import com.sl.whale.game.scene.songchoose.presentation.MiniModeItemViewHolder;
import com.sl.whale.game.scene.songchoose.presentation.SongChooseItemViewHolder;
import com.sl.whale.game.scene.songchoose.repo.resp.WMiniSongResp;
import com.sl.whale.game.scene.songchoose.repo.resp.WSongResp;
import com.sl.whale.home.viewholder.SpecialFieldItemViewHolder;
import com.sl.whale.ktv.edit.effect.EffectViewHolder;
import com.sl.whale.ktv.publish.pickbg.BgViewHolder;
import com.sl.whale.ktv.record.report.viewholder.WhaleReportItemViewHolder;
import com.sl.whale.ktv.topic.viewholder.WhaleTopicSelectViewHolder;
import com.sl.whale.littlewhaleinfo.viewholder.LittleWhaleBadgeItemViewHolder;
import com.sl.whale.littlewhaleinfo.viewholder.LittleWhaleBadgeViewHolder;
import com.sl.whale.littlewhaleinfo.viewholder.LittleWhaleInfoViewHolder;
import com.sl.whale.littlewhaleinfo.viewholder.LittleWhaleRecordViewHolder;
import com.sl.whale.littlewhaleinfo.viewholder.LittleWhaleTitleViewHolder;
import com.sl.whale.message.ui.CommentViewHolder;
import com.sl.whale.message.ui.MessageEmptyViewHolder;
import com.sl.whale.message.ui.MessageViewHolder;
import com.sl.whale.message.ui.NotificationViewHolder;
import com.sl.whale.rank.viewholder.SFRankFooterViewHolder;
import com.sl.whale.rank.viewholder.SFRankItemViewHolder;
import com.sl.whale.rank.viewholder.SFSelfInfoItemViewHolder;
import com.sl.whale.search.view.viewholder.WhaleAssociateViewHolder;
import com.sl.whale.search.view.viewholder.WhaleSearchDividerViewHolder;
import com.sl.whale.search.view.viewholder.WhaleSearchSongViewHolder;
import com.sl.whale.search.view.viewholder.WhaleSearchTitleViewHolder;
import com.sl.whale.search.view.viewholder.WhaleSearchTopicViewHolder;
import com.sl.whale.search.view.viewholder.WhaleSearchUserViewHolder;
import com.sl.whale.search.view.viewholder.WhaleSearchWorksViewHolder;
import com.sl.whale.search.view.viewholder.WhaleTagViewHolder;
import com.sl.whale.search.viewmodel.WhaleAssociateViewModel;
import com.sl.whale.songchoose.viewholder.WhaleOrderSongEmptyViewHolder;
import com.sl.whale.songchoose.viewholder.WhaleOrderSongViewHolder;
import com.sl.whale.topic.viewholder.TopicDetailViewHolder;
import com.sl.whale.user.cell.viewholder.DraftCellViewHolder;
import com.sl.whale.user.cell.viewholder.SettingExitViewHolder;
import com.sl.whale.user.cell.viewholder.SettingItemViewHolder;
import com.sl.whale.user.cell.viewholder.UserHeadInfoViewHolder;
import com.sl.whale.user.cell.viewholder.UserHomeEmptyViewHolder;
import com.sl.whale.user.cell.viewholder.UserHomeTitleViewHolder;
import com.sl.whale.user.cell.viewholder.WhaleUserWorksCellViewHolder;
import com.sl.whale.user.view.FansListEmptyViewHolder;
import com.sl.whale.user.view.FansViewHolder;
import com.sl.whale.user.view.FollowListEmptyViewHolder;
import com.sl.whale.user.view.FollowerViewHolder;
import com.selvanix.music.uikit.lego.IViewHolderMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields, so every instance returns equal tables, and the two interface methods are its
 * whole behavior.
 */
public class ViewHolderMapper implements IViewHolderMapper{

    /**
     * Maps an id string to a view holder class. In each of the seven entries the id equals the
     * simple name of the class it maps to, for example "FansListEmptyViewHolder" to
     * FansListEmptyViewHolder.class; the compiler does not check that a string and its class
     * agree.
     */
    @Override
    public Map<String, Class> idToVHMap() {
        // A new map per call means a caller may change what it gets without affecting later calls,
        // at the cost of rebuilding it each time. HashMap iteration order does not follow the
        // order of the puts below.
        Map<String, Class> config = new HashMap<>();
        config.put("UserWorksViewHolder",UserWorksViewHolder.class);
        config.put("FollowListEmptyViewHolder",FollowListEmptyViewHolder.class);
        config.put("UserHomeEmptyViewHolder",UserHomeEmptyViewHolder.class);
        config.put("UserWorksItemViewHolder",UserWorksItemViewHolder.class);
        config.put("WhaleOrderSongEmptyViewHolder", WhaleOrderSongEmptyViewHolder.class);
        config.put("MessageEmptyViewHolder",MessageEmptyViewHolder.class);
        config.put("FansListEmptyViewHolder",FansListEmptyViewHolder.class);
        // Only these seven ids are present; any other id finds no entry in the returned map.
        return config;
    }

    /**
     * Maps a fully qualified class name, written as a string, to a Class. Most keys name a model
     * or response class and the value is the view holder that displays it, for example
     * "com.sl.whale.feeds.model.FeedVO" to FeedViewHolder.class. Values are raw Class objects, so
     * nothing at compile time ties a key to a view holder type.
     */
    @Override
    public Map<String, Class> classToVHMap() {
        // Keys are plain strings, so renaming or moving a class still compiles but leaves its key
        // naming a class that no longer exists. A nested class would need the $ form that
        // Class.getName returns, not a dotted path. If the same key were put twice, the HashMap
        // would keep only the later value without any warning.
        Map<String, Class> config = new HashMap<>();
        config.put("com.sl.whale.game.scene.songchoose.presentation.MiniModeItemViewHolder",WMiniSongResp.class);
        config.put("com.sl.whale.littlewhaleinfo.model.LittleWhaleBadgeListModel",LittleWhaleBadgeViewHolder.class);
        config.put("com.sl.whale.rank.model.SFRankItemModel",SFRankItemViewHolder.class);
        config.put("com.sl.whale.ktv.edit.effect.EffectVO",EffectViewHolder.class);
        config.put("com.sl.whale.search.model.WhaleSearchTitleModel",WhaleSearchTitleViewHolder.class);
        // Mini-mode song responses get MiniModeItemViewHolder, while WSongResp further down gets
        // SongChooseItemViewHolder; the two response types have separate keys and therefore
        // separate holders.
        config.put("com.sl.whale.game.scene.songchoose.repo.resp.WMiniSongResp", MiniModeItemViewHolder.class);
        config.put("com.sl.whale.search.model.resp.WhaleAssociaiteItemResp",WhaleAssociateViewHolder.class);
        config.put("com.sl.whale.user.model.resp.UserFansResp",FansViewHolder.class);
        config.put("com.sl.whale.search.model.resp.WhaleSearchSongResp",WhaleSearchSongViewHolder.class);
        config.put("com.sl.whale.search.view.viewholder.WhaleAssociateViewHolder",WhaleAssociateViewModel.class);
        config.put("com.sl.whale.rank.model.SFSelfInfoItemModel",SFSelfInfoItemViewHolder.class);
        config.put("com.sl.whale.game.scene.songchoose.presentation.SongChooseItemViewHolder",WSongResp.class);
        config.put("com.sl.whale.littlewhaleinfo.model.LittleWhaleTitleModel",LittleWhaleTitleViewHolder.class);
        config.put("com.sl.whale.search.model.resp.WhaleSearchTopicResp",WhaleSearchTopicViewHolder.class);
        // WhaleSongResp in the songchoose package is a different class from WSongResp in the game
        // package, so ordered songs and game song choices resolve to different view holders.
        config.put("com.sl.whale.songchoose.model.resp.WhaleSongResp", WhaleOrderSongViewHolder.class);
        config.put("com.sl.whale.comment.model.WhaleExpandCommentVo",WhaleExpandCommentViewHolder.class);
        config.put("com.sl.whale.littlewhaleinfo.model.LittleWhaleRecordModel",LittleWhaleRecordViewHolder.class);
        config.put("com.sl.whale.topic.repository.resp.TopicDetailResp",TopicDetailViewHolder.class);
        config.put("com.sl.whale.home.model.SpecialFieldItemModel",SpecialFieldItemViewHolder.class);
        config.put("com.sl.whale.discover.repository.resp.RecommentTopicResp", RecommendTopicViewHolder.class);
        config.put("com.sl.whale.littlewhaleinfo.model.LittleWhaleInfoModel",LittleWhaleInfoViewHolder.class);
        config.put("com.sl.whale.comment.model.WhaleAtUserTitleModel",WhaleAtUserTitleViewHolder.class);
        config.put("com.sl.whale.comment.model.WhaleAtUserModel",WhaleAtUserViewHolder.class);
        config.put("com.sl.whale.user.model.UserHomePO",UserHeadInfoViewHolder.class);
        config.put("com.sl.whale.user.cell.model.WhaleDraftCellModel",DraftCellViewHolder.class);
        config.put("com.sl.whale.user.cell.model.UserHomeTitleModel",UserHomeTitleViewHolder.class);
        config.put("com.sl.whale.littlewhaleinfo.model.LittleWhaleBadgeModel",LittleWhaleBadgeItemViewHolder.class);
        config.put("com.sl.whale.comment.model.WhaleRootCommentVO",WhaleRootCommentViewHolder.class);
        config.put("com.sl.whale.ktv.publish.pickbg.BkgMovieResp",BgViewHolder.class);
        config.put("com.sl.whale.user.cell.model.WhaleUserWorksCellModel", WhaleUserWorksCellViewHolder.class);
        config.put("com.sl.whale.comment.model.WhaleChildCommentVo",WhaleChildCommentViewHolder.class);
        config.put("com.sl.whale.search.model.WhaleSearchWorksCellModel",WhaleSearchWorksViewHolder.class);
        config.put("com.sl.whale.ktv.record.report.model.WhaleReportItemModel",WhaleReportItemViewHolder.class);
        config.put("com.sl.whale.discover.model.WhaleBannerModel",WhaleBannerViewHolder.class);
        config.put("com.sl.whale.user.cell.model.SettingItemModel",SettingItemViewHolder.class);
        config.put("com.sl.whale.feeds.model.FeedVO",FeedViewHolder.class);
        config.put("com.sl.whale.rank.model.SFRankFooterModel",SFRankFooterViewHolder.class);
        config.put("com.sl.whale.message.model.CommentVO",CommentViewHolder.class);
        config.put("com.sl.whale.game.scene.songchoose.repo.resp.WSongResp",SongChooseItemViewHolder.class);
        config.put("com.sl.whale.message.model.MessageVO",MessageViewHolder.class);
        config.put("com.sl.whale.message.model.NotificationVO",NotificationViewHolder.class);
        config.put("com.sl.whale.search.model.WhaleTagModel", WhaleTagViewHolder.class);
        config.put("com.sl.whale.search.model.resp.WhaleSearchUserResp",WhaleSearchUserViewHolder.class);
        config.put("com.sl.whale.user.model.resp.UserFollowerResp",FollowerViewHolder.class);
        config.put("com.sl.whale.search.model.WhaleDividerViewModel", WhaleSearchDividerViewHolder.class);
        config.put("com.sl.whale.user.cell.model.SettingExitModel",SettingExitViewHolder.class);
        config.put("com.sl.whale.ktv.topic.model.WhaleTopicSelectModel",WhaleTopicSelectViewHolder.class);
        // The returned map has 47 entries; a class name not listed here gets no match from this
        // table.
        return config;
    }
}
