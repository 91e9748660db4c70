package app.game.sprite.background;

import app.basic.args.Sprite;
import app.game.sprite.GameSprite;
import app.game.sprite.TextLabel;
import app.runtime.NumberItem;

/**
 * The event sink that the engine's caller hands in as GameEngine.updateHandler. Each event
 * carries the tag that the sprite or label holds for it; codes are listed where they are sent.
 */
public interface Background {
	/** Called by GameEngine.runUpdate, e.g. after a texture failed to load. */
	void update();

	/** 1 primary timer, 2 secondary timer, 3 tint done, 4 scale done, 5 spin lap, 6 spins used up, 7 turn done, 8 move done. */
	void onSpriteEvent(GameSprite sprite, NumberItem tag, int code);

	/** The same codes, sent by the sprite kit's sprites. */
	void onSpriteEvent(Sprite sprite, NumberItem tag, int code);

	/** 1 pulse over, 2 flash over, 3 move done, 4 scale done, 5 spin lap, 6 spins used up, 7 turn done. */
	void onLabelEvent(TextLabel label, NumberItem tag, int code);

	/** 1 time left ran out, 2 secondary time ran out. */
	void onDepleted(GameSprite sprite, NumberItem tag, int code);

	/** The sprite went over its speed cap. */
	void onAbort(GameSprite sprite, NumberItem tag);

	/** Sent twice per hit, once with each sprite's tag; sprite is the one that found the hit. */
	void onCollision(GameSprite sprite, GameSprite other, NumberItem tag);

	/** Grid bounds 0 x below, 1 y below, 2 x above, 3 y above; own bounds 4 to 7 in the same order. */
	void onBoundaryEvent(GameSprite sprite, NumberItem tag, int code);

	/** A frame animation wrapped; loopsLeft is what remains (-1 repeats forever). */
	void onAnimationLoop(GameSprite sprite, NumberItem tag, int loopsLeft);

	/** A frame animation used up its loops. */
	void onAnimationEnd(GameSprite sprite, NumberItem tag);
}
