package com.sl.whale.rank.viewholder

/** Named only by ViewHolderMapper's table; no screen shows it (README, "Not reached"). */
class SFRankFooterViewHolder
