package com.sl.whale.comment.viewholder

/** Named only by ViewHolderMapper's table; no screen shows it (README, "Not reached"). */
class WhaleAtUserViewHolder
