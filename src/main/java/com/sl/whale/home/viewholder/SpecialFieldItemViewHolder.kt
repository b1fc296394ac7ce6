package com.sl.whale.home.viewholder

/** Named only by ViewHolderMapper's table; no screen shows it (README, "Not reached"). */
class SpecialFieldItemViewHolder
