/*
 * Attention states published by the camera service; INACTIVE is used only outside sessions.
 */
package com.example

enum class EyeAttentionState { INACTIVE, LOOKING, LOOKING_AWAY, NO_FACE, UNCERTAIN }
