package com.selvanix.music.common.service.business.mvp

/** The paged lists' page entity; for a [PagingPresenter] its page is the number of pages. */
typealias PagingEntity<T> = com.selvanix.music.common.service.paging.PagingEntity<T>
