package com.selvanix.music.common.service.paging.loadmore;

/**
 * What the load-more footer at the end of a paged list shows.
 */
public enum FooterState {
    LOADING, FAIL, END
}
