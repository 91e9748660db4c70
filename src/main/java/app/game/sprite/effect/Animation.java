package app.game.sprite.effect;

/**
 * An entry of a sprite's ten animation slots. PhysicsWorld clears a slot once its animation is
 * finished.
 */
public abstract class Animation {
	public boolean finished = false;
}
