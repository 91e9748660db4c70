package app.game.sprite.effect;

import app.game.sprite.GameEngine;
import app.game.sprite.GameSprite;
import app.game.sprite.TextLabel;

/**
 * Floating text: the label drifts from where it stands at the angle (degrees, 0 toward +x and 90
 * toward +y, so 270 is up) by the height of the sprite that spawned it, while its alpha falls to
 * 0 over the given milliseconds. At the end the label is marked ready, which makes its layer drop
 * it.
 */
public class FadeOutEffect extends Effect {
	public GameSprite sprite;
	public float angle;
	public long duration;
	public long startTime = 0L;
	public float startX;
	public float startY;
	public float startAlpha;

	public FadeOutEffect(GameSprite sprite, float angle, long ms) {
		this.sprite = sprite;
		this.angle = angle;
		this.duration = ms;
	}

	@Override
	public void update(TextLabel label, float delta) {
		long now = GameEngine.getStartTime();
		if (this.startTime == 0L) {
			// The first update fixes the start: the label's place and alpha at that time.
			this.startTime = now;
			this.startX = label.originX;
			this.startY = label.originY;
			this.startAlpha = label.scaleY;
		}
		float p = this.duration <= 0L ? 1.0f : (float) (now - this.startTime) / (float) this.duration;
		if (this.finished || p >= 1.0f) {
			this.finished = true;
			label.ready = true;
			return;
		}
		// For example, angle 270, a sprite 20 high and half the time gone move the text 10 up.
		double rad = Math.toRadians(GameEngine.floatMod(this.angle, 360.0f));
		float distance = this.sprite.getScaledHeight() * p;
		label.originX = this.startX + (float) Math.cos(rad) * distance;
		label.originY = this.startY + (float) Math.sin(rad) * distance;
		label.setRotation(label.rotation);
		label.setColor(label.offsetX, label.offsetY, label.scaleX, this.startAlpha * (1.0f - p));
	}
}
