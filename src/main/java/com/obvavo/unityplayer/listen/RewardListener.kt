package com.obvavo.unityplayer.listen

/** Implemented by the Unity game (an AndroidJavaProxy): told once per reward video whether it rewarded. */
interface RewardListener {
    /**
     * rewarded is also false when no ad was ready to show.
     */
    fun onReward(rewarded: Boolean)
}
