package com.sl.whale.search.view.viewholder

/** Named only by ViewHolderMapper's table; no screen shows it (README, "Not reached"). */
class WhaleTagViewHolder
