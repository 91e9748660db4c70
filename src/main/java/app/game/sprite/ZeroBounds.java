/*
 * A Node built with all four values zero, only from package code or subclasses.
 */
package app.game.sprite;

public class ZeroBounds extends Node {
   protected ZeroBounds() {
      super(0.0F, 0.0F, 0.0F, 0.0F);
   }
}
