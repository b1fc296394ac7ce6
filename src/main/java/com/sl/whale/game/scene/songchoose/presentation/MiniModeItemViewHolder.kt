package com.sl.whale.game.scene.songchoose.presentation

/** Named only by ViewHolderMapper's table; no screen shows it (README, "Not reached"). */
class MiniModeItemViewHolder
