package com.sl.whale.game.scene.songchoose.repo.resp

/** Named only by ViewHolderMapper's table; no screen shows it (README, "Not reached"). */
class WSongResp
