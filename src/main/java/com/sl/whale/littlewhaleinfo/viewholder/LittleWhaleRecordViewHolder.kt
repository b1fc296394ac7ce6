package com.sl.whale.littlewhaleinfo.viewholder

/** Named only by ViewHolderMapper's table; no screen shows it (README, "Not reached"). */
class LittleWhaleRecordViewHolder
