package app.game.sprite.effect;

import app.game.sprite.TextLabel;

/**
 * An entry of a label's ten effect slots. TextLabel calls update each frame and drops the effect
 * once finished is set.
 */
public abstract class Effect {
	public boolean finished = false;

	public abstract void update(TextLabel label, float delta);

	/** Ends the effect; its label drops it on the next update. */
	public void finish() {
		this.finished = true;
	}
}
