package com.sl.whale.user.view

/** Named only by ViewHolderMapper's table; no screen shows it (README, "Not reached"). */
class FollowerViewHolder
