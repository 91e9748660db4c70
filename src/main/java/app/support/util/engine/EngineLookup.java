package app.support.util.engine;

import app.game.sprite.GameEngine;
import app.game.sprite.GameSprite;

/** Finds the engine that runs a sprite: there is one engine, the one last constructed. */
public class EngineLookup {
	public static GameEngine engineOf(GameSprite sprite) {
		return GameEngine.getInstance();
	}
}
