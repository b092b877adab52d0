package com.mivorio.dev585695.app703883;

/**
 * The kind of player the screens hand to AudioService.
 */
enum PlayerType {
    STREAM
}
