package com.rallaria.pandora.srp;

/**
 * Handed in by the game with ScreenRecordAssistant.updateTexture, to be told when a texture may be
 * released.
 */
public interface ITextureReleasable {
}
