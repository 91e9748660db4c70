package app.game.sprite.effect;

import app.game.sprite.GameEngine;

/**
 * A pulse that PhysicsWorld repeats once a second: progress runs from 0 to 1 over each interval
 * ending at nextTime, on the engine's frame clock.
 */
public class FrameAnimation extends Animation {
	public long nextTime = 0L;
	public long interval = 0L;
	public float baseScale;
	public float currentScale;

	public FrameAnimation(float baseScale) {
		this.baseScale = baseScale;
		this.currentScale = baseScale;
	}

	/**
	 * Share of the current interval already passed, 0 at its start and 1 at nextTime. For example,
	 * an interval of 1000 with nextTime 250 ahead gives 0.75.
	 */
	public float progress() {
		if (this.interval <= 0L) {
			return 1.0f;
		}
		float p = 1.0f - (float) (this.nextTime - GameEngine.getStartTime()) / (float) this.interval;
		return p < 0.0f ? 0.0f : (p > 1.0f ? 1.0f : p);
	}
}
