/*
 * Advances and draws a fixed pool of sprites held in slot arrays. step visits every occupied slot
 * of bodies in index order and, for each active sprite, applies in turn a pull toward the nearest
 * of four pooled sprites, two one-shot timers, spin, turn or auto-rotation, tint and scale easing,
 * timed move completion, parent following or velocity integration, per-sprite and shared grid
 * bounds, frame animation and effect animations. Progress is reported to the engine's
 * updateHandler as numeric event and boundary codes. render makes three passes over bodies, joints
 * and effects, removing finished entries and drawing the rest, each pass inside its own catch so a
 * failure ends only that pass. Static fields on GameSprite act as scratch values and grid settings
 * shared by all sprites.
 */
package app.game.sprite;

import app.game.sprite.effect.FrameAnimation;
import app.support.util.engine.EngineLookup;

import javax.microedition.khronos.opengles.GL10;

/**
 * Owns three slot arrays whose lengths are repeated as literal loop bounds in step and render, so
 * resizing an array means changing those bounds to match.
 */
public class PhysicsWorld {
    public int scanIndex;
    /**
     * Up to 500 sprites, indexed by slot; a null slot is skipped by both step and render, and
     * render sets a dead sprite's slot to null after killing it.
     */
    public GameSprite[] bodies = new GameSprite[500];
    /**
     * Loop cursor of step, kept as a field rather than a local, so after step returns it holds
     * 500.
     */
    public int bodyIndex;
    /**
     * Ten slots read only by render's second pass, whose loop bound of 10 matches this length.
     */
    public ZeroBounds[] joints = new ZeroBounds[10];
    /**
     * Cursor shared by all three passes of render; each pass sets it back to zero before its loop.
     */
    public int effectIndex;
    /**
     * Up to 100 entries updated and drawn by render's third pass, which drops an entry once its
     * ready flag is set.
     */
    public TextLabel[] effects = new TextLabel[100];
    public int contactCount;

    /**
     * Advances every active sprite by timeStep. Codes passed to onSpriteEvent are 1 and 2 for
     * timers A and B, 3 tint finished, 4 scale finished, 5 a full spin turn, 6 spin finished, 7
     * turn finished and 8 move finished. The stages run in a fixed order within one sprite, so a
     * value changed early, such as moveX by the pull, is already used by later stages in the same
     * call.
     */
    public void step(float timeStep) {
        this.bodyIndex = 0;
        while (this.bodyIndex < 500) {
            if (this.bodies[this.bodyIndex] != null) {
                GameSprite sprite = this.bodies[this.bodyIndex];
                // Only active sprites are advanced; an inactive sprite only has its child torn
                // down in the else branch at the end.
                if (sprite.isActive()) {
                    // pull toward the nearest sprite of the shared pool
                    if (!(sprite.isFrozen || !sprite.inGrid || sprite.canMove)) {
                        GameSprite attractor = null;
                        // Scans the four entries of the static spritePool and keeps the closest to
                        // this sprite. The strict greater-than test means that on equal distances
                        // the earlier pool index wins.
                        for (int i = 0; i < 4; i++) {
                            if (GameSprite.spritePool[i] != null) {
                                float distance = GameSprite.spritePool[i].distanceTo(sprite);
                                if (attractor == null) {
                                    attractor = GameSprite.spritePool[i];
                                } else if (attractor.distanceTo(sprite) > distance) {
                                    attractor = GameSprite.spritePool[i];
                                }
                            }
                        }
                        // The result is stored in static GameSprite fields, so lastSprite,
                        // pullDistance, pullForce, pullX and pullY are overwritten by each sprite
                        // in turn and only describe the last one processed.
                        GameSprite.lastSprite = attractor;
                        // No pull is applied when the nearest pool entry is missing, inactive, or
                        // this sprite itself; in that last case the other pool entries are not
                        // tried.
                        if (!(GameSprite.lastSprite == null || GameSprite.lastSprite == sprite || !GameSprite.lastSprite.isActive())) {
                            GameSprite.pullDistance = sprite.distanceTo(GameSprite.lastSprite);
                            // Force falls with the square of the distance. With lastSprite.mass 10
                            // and distance 5, pullForce = 10 × 6.673 / 25 = 2.6692, and with
                            // timeStep 0.5 it becomes 1.3346. A distance of zero gives an infinite
                            // float result rather than an exception.
                            GameSprite.pullForce = (GameSprite.lastSprite.mass * 6.673f) / (GameSprite.pullDistance * GameSprite.pullDistance);
                            GameSprite.pullForce *= timeStep;
                            // Each axis difference is divided by the distance, so the pull is
                            // split along the unit direction and the two parts together have
                            // magnitude pullForce. With dx 3 and distance 5, pullX = 1.3346 × 3
                            // / 5 ≈ 0.8008.
                            GameSprite.pullX = GameSprite.pullForce * (GameSprite.lastSprite.getPivotX() - sprite.getPivotX());
                            GameSprite.pullX /= GameSprite.pullDistance;
                            GameSprite.pullY = GameSprite.pullForce * (GameSprite.lastSprite.getCenterY() - sprite.getCenterY());
                            GameSprite.pullY /= GameSprite.pullDistance;
                            // The pull goes into moveX and moveY, not posX and posY, so it acts
                            // like an acceleration and changes position through the integration
                            // further down.
                            sprite.moveX += GameSprite.pullX;
                            sprite.moveY += GameSprite.pullY;
                        }
                    }

                    // Each timer fires once: zeroing startTimeA and durationA makes the startTimeA
                    // != 0 test fail on later steps until the timer is set again. Timer B below
                    // works the same way.
                    if (sprite.startTimeA != 0L && sprite.isStartReached()) {
                        sprite.startTimeA = 0L;
                        sprite.durationA = 0L;
                        if (GameEngine.getInstance().updateHandler != null) {
                            GameEngine.getInstance().updateHandler.onSpriteEvent(sprite, sprite.tagOut, 1);
                        }
                    }
                    if (sprite.startTimeB != 0L && sprite.isEndReached()) {
                        sprite.startTimeB = 0L;
                        sprite.durationB = 0L;
                        if (GameEngine.getInstance().updateHandler != null) {
                            GameEngine.getInstance().updateHandler.onSpriteEvent(sprite, sprite.tagOut, 2);
                        }
                    }

                    // Spinning takes priority over turning and auto-rotation, which run only when
                    // it is off. spinAngle accumulates the absolute step, so spins in either
                    // direction count turns the same way.
                    if (sprite.isSpinning) {
                        sprite.stepAmount = sprite.rotationSpeed * timeStep;
                        sprite.spinAngle += Math.abs(sprite.stepAmount);
                        // Only one 360 is removed per step, so a step larger than a full turn
                        // leaves the excess in spinAngle for the next step. With rotationSpeed 720
                        // and timeStep 0.25, each step adds 180 and a turn completes every second
                        // step.
                        if (sprite.spinAngle >= 360.0f) {
                            sprite.spinAngle -= 360.0f;
                            // A spinCount of zero or less is never decremented, so the spin runs
                            // on with an event 5 at each turn; a positive count stops the spin
                            // when it reaches zero.
                            if (sprite.spinCount > 0) {
                                sprite.spinCount--;
                                if (sprite.spinCount < 1) {
                                    sprite.isSpinning = false;
                                    sprite.rotationSpeed = 0.0f;
                                    sprite.spinCount = 0;
                                    sprite.spinAngle = 0.0f;
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onSpriteEvent(sprite, sprite.tagOut, 6);
                                    }
                                }
                            }
                            // isSpinning is checked again so that the turn which ends the spin
                            // reports only code 6, not also code 5.
                            if (sprite.isSpinning && GameEngine.getInstance().updateHandler != null) {
                                GameEngine.getInstance().updateHandler.onSpriteEvent(sprite, sprite.tagOut, 5);
                            }
                        }
                        // The rotation step is applied even on the step that ended the spin, since
                        // stepAmount was computed before the reset.
                        sprite.addRotation(sprite.stepAmount);
                    } else if (sprite.isTurning) {
                        // The step keeps angleSpeed's sign, the shorter way round. The turn finishes
                        // by snapping to targetAngle once the remaining difference is no larger
                        // than one step.
                        sprite.stepAmount = sprite.angleSpeed * timeStep;
                        if (Math.abs(GameEngine.angleDiff(sprite.targetAngle, sprite.rotation)) <= Math.abs(sprite.stepAmount)) {
                            sprite.setRotation(sprite.targetAngle);
                            sprite.targetAngle = 0.0f;
                            sprite.rotationSpeed = 0.0f;
                            sprite.isTurning = false;
                            if (GameEngine.getInstance().updateHandler != null) {
                                GameEngine.getInstance().updateHandler.onSpriteEvent(sprite, sprite.tagOut, 7);
                            }
                        } else {
                            sprite.addRotation(sprite.stepAmount);
                        }
                    } else if (sprite.autoRotate && !sprite.hasNoOffset()) {
                        sprite.targetHeading = sprite.headingAngle();
                        if (sprite.rotation != sprite.targetHeading) {
                            sprite.headingDelta = GameEngine.angleDiff(sprite.rotation, sprite.targetHeading);
                            sprite.stepAmount = Math.abs(sprite.rotationSpeed * timeStep);
                            // The step size comes from rotationSpeed but its direction comes from
                            // the sign of headingDelta, so a negative rotationSpeed still rotates
                            // toward the heading.
                            sprite.stepAmount *= Math.signum(sprite.headingDelta);
                            // Snapping once the remaining difference is smaller than one step
                            // stops the rotation from overshooting and swinging back and forth
                            // around the heading.
                            if (Math.abs(sprite.headingDelta) < Math.abs(sprite.stepAmount)) {
                                sprite.setRotation(sprite.targetHeading);
                            } else {
                                sprite.addRotation(sprite.stepAmount);
                            }
                        }
                    }
                    // Each of the four colour channels moves toward its target by the absolute
                    // value of its rate times timeStep, from whichever side it is on. On reaching
                    // or passing the target it is clamped to the target and its rate set to zero,
                    // which marks that channel done.
                    if (sprite.isTinting) {
                        // With tintRed 0.2, target 1.0, rate 2 and timeStep 0.1, each step adds
                        // 0.2, so the channel reads 0.4, 0.6, 0.8 and then is clamped to exactly
                        // 1.0.
                        sprite.stepAmount = Math.abs(sprite.tintRateRed * timeStep);
                        if (sprite.tintRed < sprite.tintTargetRed) {
                            sprite.tintRed += sprite.stepAmount;
                            if (sprite.tintRed >= sprite.tintTargetRed) {
                                sprite.tintRed = sprite.tintTargetRed;
                                sprite.tintRateRed = 0.0f;
                            }
                        } else if (sprite.tintRed > sprite.tintTargetRed) {
                            sprite.tintRed -= sprite.stepAmount;
                            if (sprite.tintRed <= sprite.tintTargetRed) {
                                sprite.tintRed = sprite.tintTargetRed;
                                sprite.tintRateRed = 0.0f;
                            }
                        }
                        sprite.stepAmount = Math.abs(sprite.tintRateGreen * timeStep);
                        if (sprite.tintGreen < sprite.tintTargetGreen) {
                            sprite.tintGreen += sprite.stepAmount;
                            if (sprite.tintGreen >= sprite.tintTargetGreen) {
                                sprite.tintGreen = sprite.tintTargetGreen;
                                sprite.tintRateGreen = 0.0f;
                            }
                        } else if (sprite.tintGreen > sprite.tintTargetGreen) {
                            sprite.tintGreen -= sprite.stepAmount;
                            if (sprite.tintGreen <= sprite.tintTargetGreen) {
                                sprite.tintGreen = sprite.tintTargetGreen;
                                sprite.tintRateGreen = 0.0f;
                            }
                        }
                        sprite.stepAmount = Math.abs(sprite.tintRateBlue * timeStep);
                        if (sprite.tintBlue < sprite.tintTargetBlue) {
                            sprite.tintBlue += sprite.stepAmount;
                            if (sprite.tintBlue >= sprite.tintTargetBlue) {
                                sprite.tintBlue = sprite.tintTargetBlue;
                                sprite.tintRateBlue = 0.0f;
                            }
                        } else if (sprite.tintBlue > sprite.tintTargetBlue) {
                            sprite.tintBlue -= sprite.stepAmount;
                            if (sprite.tintBlue <= sprite.tintTargetBlue) {
                                sprite.tintBlue = sprite.tintTargetBlue;
                                sprite.tintRateBlue = 0.0f;
                            }
                        }
                        sprite.stepAmount = Math.abs(sprite.tintRateAlpha * timeStep);
                        if (sprite.tintAlpha < sprite.tintTargetAlpha) {
                            sprite.tintAlpha += sprite.stepAmount;
                            if (sprite.tintAlpha >= sprite.tintTargetAlpha) {
                                sprite.tintAlpha = sprite.tintTargetAlpha;
                                sprite.tintRateAlpha = 0.0f;
                            }
                        } else if (sprite.tintAlpha > sprite.tintTargetAlpha) {
                            sprite.tintAlpha -= sprite.stepAmount;
                            if (sprite.tintAlpha <= sprite.tintTargetAlpha) {
                                sprite.tintAlpha = sprite.tintTargetAlpha;
                                sprite.tintRateAlpha = 0.0f;
                            }
                        }
                        // Completion needs all four rates at zero. A rate is zeroed only when its
                        // channel reaches its target from above or below, so a channel that
                        // already equals its target with a nonzero rate keeps that rate and the
                        // finish event does not fire.
                        if (sprite.tintRateRed == 0.0f && sprite.tintRateGreen == 0.0f && sprite.tintRateBlue == 0.0f && sprite.tintRateAlpha == 0.0f) {
                            sprite.resetEffects();
                            if (GameEngine.getInstance().updateHandler != null) {
                                GameEngine.getInstance().updateHandler.onSpriteEvent(sprite, sprite.tagOut, 3);
                            }
                        }
                    }
                    if (sprite.isScaling) {
                        // Scale eases toward scaleTargetX and scaleTargetY like the tint channels, but
                        // through setScaleX and setScaleY. Clamping assigns the target exactly, so
                        // the equality test below can succeed.
                        sprite.stepAmount = Math.abs(sprite.scaleRateX * timeStep);
                        // With scaleX 1.0, target 2.0, scaleRateX 4 and timeStep 0.1, each step
                        // adds 0.4, giving 1.4 and 1.8; the next value 2.2 exceeds the target, so
                        // 2.0 is set. Unlike the tint channels, the rates are not zeroed here.
                        if (sprite.scaleX < sprite.scaleTargetX) {
                            float newScaleX = sprite.scaleX + sprite.stepAmount;
                            if (newScaleX > sprite.scaleTargetX) {
                                sprite.setScaleX(sprite.scaleTargetX);
                            } else {
                                sprite.setScaleX(newScaleX);
                            }
                        } else if (sprite.scaleX > sprite.scaleTargetX) {
                            float newScaleX = sprite.scaleX - sprite.stepAmount;
                            if (newScaleX < sprite.scaleTargetX) {
                                sprite.setScaleX(sprite.scaleTargetX);
                            } else {
                                sprite.setScaleX(newScaleX);
                            }
                        }
                        sprite.stepAmount = Math.abs(sprite.scaleRateY * timeStep);
                        if (sprite.scaleY < sprite.scaleTargetY) {
                            float newScaleY = sprite.scaleY + sprite.stepAmount;
                            if (newScaleY > sprite.scaleTargetY) {
                                sprite.setScaleY(sprite.scaleTargetY);
                            } else {
                                sprite.setScaleY(newScaleY);
                            }
                        } else if (sprite.scaleY > sprite.scaleTargetY) {
                            float newScaleY = sprite.scaleY - sprite.stepAmount;
                            if (newScaleY < sprite.scaleTargetY) {
                                sprite.setScaleY(sprite.scaleTargetY);
                            } else {
                                sprite.setScaleY(newScaleY);
                            }
                        }
                        // Scaling ends only when both axes equal their targets, after which
                        // isScaling is cleared and code 4 is reported once.
                        if (sprite.scaleX == sprite.scaleTargetX && sprite.scaleY == sprite.scaleTargetY) {
                            sprite.isScaling = false;
                            if (GameEngine.getInstance().updateHandler != null) {
                                GameEngine.getInstance().updateHandler.onSpriteEvent(sprite, sprite.tagOut, 4);
                            }
                        }
                    }
                    // A timed move is completed by the clock rather than by distance. Once the
                    // engine time from GameEngine.getStartTime() passes moveEndTime, movement
                    // offsets are reset and the sprite is placed exactly on its target pivot.
                    if (sprite.isMoving && GameEngine.getStartTime() > sprite.moveEndTime) {
                        sprite.resetOffsets();
                        sprite.setPivotPosition(sprite.moveTargetX, sprite.moveTargetY);
                        sprite.moveTargetX = 0.0f;
                        sprite.moveTargetY = 0.0f;
                        sprite.isMoving = false;
                        if (GameEngine.getInstance().updateHandler != null) {
                            GameEngine.getInstance().updateHandler.onSpriteEvent(sprite, sprite.tagOut, 8);
                        }
                    }
                    // A sprite with a parent copies the parent's pivot position, and its rotation
                    // when inheritRotation is set. It then skips its own integration and the
                    // updateVertices call of the other branch.
                    if (sprite.parent != null) {
                        if (sprite.inheritRotation) {
                            sprite.setRotation(sprite.parent.rotation);
                        }
                        sprite.setPivotPosition(sprite.parent.getPivotX(), sprite.parent.getPivotY());
                    } else {
                        // Integration updates the movement values before the position, so the
                        // position already uses the new values. With slideX 10, moveX 0 and
                        // timeStep 0.1, moveX becomes 1 and posX grows by 0.1.
                        if (!sprite.hasNoOffset()) {
                            sprite.moveX += sprite.slideX * timeStep;
                            sprite.moveY += sprite.slideY * timeStep;
                            sprite.posX += sprite.moveX * timeStep;
                            sprite.posY += sprite.moveY * timeStep;
                            if (sprite.hasVelocity) {
                                // Speed cap with a latch. Above the cap, the movement is rescaled
                                // to exactly velocity along headingAngle(), and abort() runs
                                // once. The latch clears only when speed drops below 99% of the
                                // cap, so a sprite hovering at the cap does not call abort() every
                                // step. With velocity 100, the latch resets only under 99.
                                if (sprite.distanceToOffset() > sprite.velocity) {
                                    sprite.setMovePolar(sprite.headingAngle(), sprite.velocity);
                                    if (!sprite.stopRequested) {
                                        sprite.stopRequested = true;
                                        sprite.abort();
                                    }
                                } else if (sprite.distanceToOffset() < sprite.velocity * 0.99f) {
                                    sprite.stopRequested = false;
                                }
                            }
                        }
                        // Vertices are refreshed here after the position change; parented sprites
                        // do not reach this call.
                        sprite.updateVertices();
                    }
                    // per-sprite bounds: 0 report once, 1 report, 2 wrap, 3 bounce, 4 stop
                    if (sprite.hasBounds) {
                        // For per-sprite bounds, boundsMinX and boundsMaxX are the x minimum and maximum, and
                        // boundsMinY and boundsMaxY are the y minimum and maximum. Codes: 4 x below, 5 y
                        // below, 6 x above, 7 y above.
                        switch (sprite.boundsMode) {
                            case 0:
                                // outsideBounds latches after the first report and clears only once
                                // the sprite is back inside, so each excursion is reported once.
                                if (sprite.getCenterX() < sprite.boundsMinX) {
                                    if (!sprite.outsideBounds && GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 4);
                                    }
                                    sprite.outsideBounds = true;
                                } else if (sprite.getCenterX() > sprite.boundsMaxX) {
                                    if (!sprite.outsideBounds && GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 6);
                                    }
                                    sprite.outsideBounds = true;
                                } else if (sprite.getCenterY() < sprite.boundsMinY) {
                                    if (!sprite.outsideBounds && GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 5);
                                    }
                                    sprite.outsideBounds = true;
                                } else if (sprite.getCenterY() > sprite.boundsMaxY) {
                                    if (!sprite.outsideBounds && GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 7);
                                    }
                                    sprite.outsideBounds = true;
                                } else {
                                    sprite.outsideBounds = false;
                                }
                                break;
                            // Mode 1 reports on every step while the sprite is outside, with no
                            // latch. Only the first failing test, in the order x minimum, x
                            // maximum, y minimum, y maximum, is reported in one step.
                            case 1:
                                if (sprite.getCenterX() < sprite.boundsMinX) {
                                    if (EngineLookup.engineOf(sprite).updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 4);
                                    }
                                } else if (sprite.getCenterX() > sprite.boundsMaxX) {
                                    if (EngineLookup.engineOf(sprite).updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 6);
                                    }
                                } else if (sprite.getCenterY() < sprite.boundsMinY) {
                                    if (EngineLookup.engineOf(sprite).updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 5);
                                    }
                                } else if (sprite.getCenterY() > sprite.boundsMaxY && EngineLookup.engineOf(sprite).updateHandler != null) {
                                    GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 7);
                                }
                                break;
                            // Wrap places the sprite at the opposite edge. The four tests are
                            // separate ifs, so a sprite past a corner wraps on both axes and
                            // reports two codes in the same step.
                            case 2:
                                if (sprite.getCenterX() < sprite.boundsMinX) {
                                    sprite.setPosX(sprite.boundsMaxX);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 4);
                                    }
                                }
                                if (sprite.getCenterX() > sprite.boundsMaxX) {
                                    sprite.setPosX(sprite.boundsMinX);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 6);
                                    }
                                }
                                if (sprite.getCenterY() < sprite.boundsMinY) {
                                    sprite.setPosY(sprite.boundsMaxY);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 5);
                                    }
                                }
                                if (sprite.getCenterY() > sprite.boundsMaxY) {
                                    sprite.setPosY(sprite.boundsMinY);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 7);
                                    }
                                }
                                break;
                            // Bounce reverses both the movement and the slide on the crossed axis,
                            // so the acceleration also points back inward, then clamps the
                            // position to the edge. Because of the else-if chain, at most one axis
                            // bounces per step.
                            case 3:
                                if (sprite.getCenterX() < sprite.boundsMinX) {
                                    sprite.moveX = -sprite.moveX;
                                    sprite.slideX = -sprite.slideX;
                                    sprite.setPosX(sprite.boundsMinX);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 4);
                                    }
                                } else if (sprite.getCenterX() > sprite.boundsMaxX) {
                                    sprite.moveX = -sprite.moveX;
                                    sprite.slideX = -sprite.slideX;
                                    sprite.setPosX(sprite.boundsMaxX);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 6);
                                    }
                                } else if (sprite.getCenterY() < sprite.boundsMinY) {
                                    sprite.moveY = -sprite.moveY;
                                    sprite.slideY = -sprite.slideY;
                                    sprite.setPosY(sprite.boundsMinY);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 5);
                                    }
                                } else if (sprite.getCenterY() > sprite.boundsMaxY) {
                                    sprite.moveY = -sprite.moveY;
                                    sprite.slideY = -sprite.slideY;
                                    sprite.setPosY(sprite.boundsMaxY);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 7);
                                    }
                                }
                                break;
                            // Stop clears the movement offsets with resetOffsets() and clamps the
                            // position to the crossed edge; as with bounce, only one edge is
                            // handled per step.
                            case 4:
                                if (sprite.getCenterX() < sprite.boundsMinX) {
                                    sprite.resetOffsets();
                                    sprite.setPosX(sprite.boundsMinX);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 4);
                                    }
                                } else if (sprite.getCenterX() > sprite.boundsMaxX) {
                                    sprite.resetOffsets();
                                    sprite.setPosX(sprite.boundsMaxX);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 6);
                                    }
                                } else if (sprite.getCenterY() < sprite.boundsMinY) {
                                    sprite.resetOffsets();
                                    sprite.setPosY(sprite.boundsMinY);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 5);
                                    }
                                } else if (sprite.getCenterY() > sprite.boundsMaxY) {
                                    sprite.resetOffsets();
                                    sprite.setPosY(sprite.boundsMaxY);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 7);
                                    }
                                }
                                break;
                        }
                    }
                    // shared grid bounds, same modes as the per-sprite bounds
                    if (GameSprite.gridReady) {
                        // The grid bounds use the static gridLeft, gridRight, gridTop and
                        // gridBottom shared by all sprites, and gridLayer chooses the mode for all
                        // of them. Grid codes are 0 left, 1 top, 2 right, 3 bottom, separate from
                        // the per-sprite codes 4 to 7.
                        switch (GameSprite.gridLayer) {
                            case 0:
                                if (sprite.getCenterX() < GameSprite.gridLeft) {
                                    // outsideGrid is the latch for the grid bounds, as outsideBounds
                                    // is for the per-sprite bounds.
                                    if (!sprite.outsideGrid && GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 0);
                                    }
                                    sprite.outsideGrid = true;
                                } else if (sprite.getCenterX() > GameSprite.gridRight) {
                                    if (!sprite.outsideGrid && GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 2);
                                    }
                                    sprite.outsideGrid = true;
                                } else if (sprite.getCenterY() < GameSprite.gridTop) {
                                    if (!sprite.outsideGrid && GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 1);
                                    }
                                    sprite.outsideGrid = true;
                                } else if (sprite.getCenterY() > GameSprite.gridBottom) {
                                    if (!sprite.outsideGrid && GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 3);
                                    }
                                    sprite.outsideGrid = true;
                                } else {
                                    sprite.outsideGrid = false;
                                    break;
                                }
                                break;
                            // As with per-sprite mode 1, each step outside the grid is reported
                            // again, and only the first failing edge test counts.
                            case 1:
                                if (sprite.getCenterX() < GameSprite.gridLeft) {
                                    if (EngineLookup.engineOf(sprite).updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 0);
                                    }
                                } else if (sprite.getCenterX() > GameSprite.gridRight) {
                                    if (EngineLookup.engineOf(sprite).updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 2);
                                    }
                                } else if (sprite.getCenterY() < GameSprite.gridTop) {
                                    if (EngineLookup.engineOf(sprite).updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 1);
                                    }
                                } else if (sprite.getCenterY() > GameSprite.gridBottom && EngineLookup.engineOf(sprite).updateHandler != null) {
                                    GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 3);
                                }
                                break;
                            // Wrap tests all four grid edges independently, so a corner crossing
                            // wraps and reports on both axes in one step.
                            case 2:
                                if (sprite.getCenterX() < GameSprite.gridLeft) {
                                    sprite.setPosX(GameSprite.gridRight);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 0);
                                    }
                                }
                                if (sprite.getCenterX() > GameSprite.gridRight) {
                                    sprite.setPosX(GameSprite.gridLeft);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 2);
                                    }
                                }
                                if (sprite.getCenterY() < GameSprite.gridTop) {
                                    sprite.setPosY(GameSprite.gridBottom);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 1);
                                    }
                                }
                                if (sprite.getCenterY() > GameSprite.gridBottom) {
                                    sprite.setPosY(GameSprite.gridTop);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 3);
                                        break;
                                    }
                                }
                                break;
                            // Grid bounce reverses move and slide on one axis and clamps to the
                            // grid edge, handling at most one edge per step.
                            case 3:
                                if (sprite.getCenterX() < GameSprite.gridLeft) {
                                    sprite.moveX = -sprite.moveX;
                                    sprite.slideX = -sprite.slideX;
                                    sprite.setPosX(GameSprite.gridLeft);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 0);
                                    }
                                } else if (sprite.getCenterX() > GameSprite.gridRight) {
                                    sprite.moveX = -sprite.moveX;
                                    sprite.slideX = -sprite.slideX;
                                    sprite.setPosX(GameSprite.gridRight);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 2);
                                    }
                                } else if (sprite.getCenterY() < GameSprite.gridTop) {
                                    sprite.moveY = -sprite.moveY;
                                    sprite.slideY = -sprite.slideY;
                                    sprite.setPosY(GameSprite.gridTop);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 1);
                                    }
                                } else if (sprite.getCenterY() > GameSprite.gridBottom) {
                                    sprite.moveY = -sprite.moveY;
                                    sprite.slideY = -sprite.slideY;
                                    sprite.setPosY(GameSprite.gridBottom);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 3);
                                    }
                                }
                                break;
                            // Grid stop resets the offsets and clamps to the crossed grid edge,
                            // one edge per step.
                            case 4:
                                if (sprite.getCenterX() < GameSprite.gridLeft) {
                                    sprite.resetOffsets();
                                    sprite.setPosX(GameSprite.gridLeft);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 0);
                                    }
                                } else if (sprite.getCenterX() > GameSprite.gridRight) {
                                    sprite.resetOffsets();
                                    sprite.setPosX(GameSprite.gridRight);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 2);
                                    }
                                } else if (sprite.getCenterY() < GameSprite.gridTop) {
                                    sprite.resetOffsets();
                                    sprite.setPosY(GameSprite.gridTop);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 1);
                                    }
                                } else if (sprite.getCenterY() > GameSprite.gridBottom) {
                                    sprite.resetOffsets();
                                    sprite.setPosY(GameSprite.gridBottom);
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onBoundaryEvent(sprite, sprite.boundaryTag, 3);
                                    }
                                }
                                break;

                        }
                    }
                    // Frame animation advances one frame each time at least speedScale has passed
                    // since lockTime. Without a frame list the current position comes from
                    // getCellIndex(); with bufferIds it comes from bufferSize, which holds the
                    // last position used in that list.
                    if (sprite.hasSpeedTarget && GameEngine.getStartTime() - sprite.lockTime >= sprite.speedScale) {
                        sprite.bufferOffset = (sprite.bufferIds == null ? sprite.getCellIndex() : sprite.bufferSize) + 1;
                        // With frameStart 2, frameEnd 5 and loopsLeft 2, frames run 3, 4, 5;
                        // position 6 then drops loopsLeft to 1 and restarts at 2 with a loop
                        // event. After 3, 4, 5 again, loopsLeft reaches 0 and the frame becomes
                        // frameAfterLoops with an end event.
                        if (sprite.bufferOffset > sprite.frameEnd) {
                            // a loop count of -1 repeats forever
                            if (sprite.loopsLeft != -1) {
                                // A loopsLeft of zero or below, other than -1, ends the animation
                                // at the first overrun, as does the decrement that brings it to
                                // zero.
                                if (sprite.loopsLeft > 0) {
                                    sprite.loopsLeft--;
                                    if (sprite.loopsLeft > 0) {
                                        sprite.bufferOffset = sprite.frameStart;
                                        if (GameEngine.getInstance().updateHandler != null) {
                                            GameEngine.getInstance().updateHandler.onAnimationLoop(sprite, sprite.loopTag, sprite.loopsLeft);
                                        }
                                    } else {
                                        sprite.hasSpeedTarget = false;
                                        sprite.bufferOffset = sprite.frameAfterLoops;
                                        if (GameEngine.getInstance().updateHandler != null) {
                                            GameEngine.getInstance().updateHandler.onAnimationEnd(sprite, sprite.endTag);
                                        }
                                    }
                                } else {
                                    sprite.hasSpeedTarget = false;
                                    sprite.bufferOffset = sprite.frameAfterLoops;
                                    if (GameEngine.getInstance().updateHandler != null) {
                                        GameEngine.getInstance().updateHandler.onAnimationEnd(sprite, sprite.endTag);
                                    }
                                }
                            } else {
                                sprite.bufferOffset = sprite.frameStart;
                                if (GameEngine.getInstance().updateHandler != null) {
                                    GameEngine.getInstance().updateHandler.onAnimationLoop(sprite, sprite.loopTag, sprite.loopsLeft);
                                }
                            }
                        }
                        // The frame number is either the position itself or, with bufferIds, the
                        // entry at that position. When isLocked is set, the position is taken
                        // relative to frameStart, or replaced by a random pick while loops remain.
                        int frame;
                        if (sprite.bufferIds == null) {
                            if (sprite.isLocked) {
                                if (sprite.loopsLeft > 0) {
                                    // Math.random() is below 1 and the int cast truncates, so the
                                    // pick lies in frameStart up to frameEnd minus one. With
                                    // frameStart 2 and frameEnd 5 it yields 2, 3 or 4, never 5.
                                    frame = sprite.frameStart + ((int) (Math.random() * (sprite.frameEnd - sprite.frameStart)));
                                } else {
                                    frame = sprite.bufferOffset + sprite.frameStart;
                                }
                            } else {
                                frame = sprite.bufferOffset;
                            }
                        } else {
                            // The position is saved in bufferSize because with a frame list the
                            // cell index no longer equals the position, and the next advance reads
                            // it back from here.
                            sprite.bufferSize = sprite.bufferOffset;
                            if (sprite.isLocked) {
                                frame = sprite.loopsLeft > 0 ? sprite.bufferIds[sprite.frameStart + ((int) (Math.random() * (sprite.frameEnd - sprite.frameStart)))] : sprite.bufferIds[sprite.bufferOffset + sprite.frameStart];
                            } else {
                                frame = sprite.bufferIds[sprite.bufferOffset];
                            }
                        }
                        sprite.setFrame(frame);
                        // Resetting lockTime makes the next frame wait a further speedScale.
                        sprite.lockTime = GameEngine.getStartTime();
                    }
                    // Up to ten effect animations per sprite are processed, using the sprite's own
                    // scanIndex field as the loop counter. Each slot is cast to FrameAnimation.
                    sprite.scanIndex = 0;
                    while (sprite.scanIndex < 10) {
                        if (sprite.animations[sprite.scanIndex] != null) {
                            FrameAnimation animation = (FrameAnimation) sprite.animations[sprite.scanIndex];
                            // Once the engine time passes nextTime, the animation gets a fresh
                            // one-second window instead of being applied in that step.
                            if (GameEngine.getStartTime() > animation.nextTime) {
                                animation.interval = 1000L;
                                animation.nextTime = GameEngine.getStartTime() + animation.interval;
                            } else {
                                sprite.tintGreen = animation.progress();
                                sprite.tintBlue = animation.progress();
                                // Scale falls from twice baseScale at progress 0 to baseScale at
                                // progress 1. With baseScale 1 and progress 0.25, scale is 0.75 ×
                                // 1 + 1 = 1.75. Green and blue tint follow progress directly,
                                // overriding any tint easing done earlier in the step.
                                float scale = (1.0f - animation.progress()) * animation.baseScale + animation.baseScale;
                                animation.currentScale = scale;
                                sprite.setScale(scale, scale);
                            }
                            // A finished animation frees its slot here, after its last update in
                            // this step.
                            if (sprite.animations[sprite.scanIndex].finished) {
                                sprite.animations[sprite.scanIndex] = null;
                            }
                        }
                        sprite.scanIndex++;
                    }
                    // The grid cell is refreshed for every active sprite after all movement; the
                    // overlay is refreshed only for solid sprites.
                    sprite.updateGridCell();
                    if (sprite.isSolid) {
                        sprite.updateOverlay();
                    }
                } else {
                    // Tearing down clears the flags, hides and kills the child, then drops the
                    // reference, so this runs only once per child while the sprite stays inactive.
                    if (sprite.childSprite != null) {
                        sprite.isSolid = false;
                        sprite.hasShadow = false;
                        sprite.childPresent = false;
                        sprite.childSprite.visible = false;
                        sprite.childSprite.kill();
                        sprite.childSprite = null;
                    }
                }
            }
            this.bodyIndex++;
        }
    }

    /**
     * Draws the world in three passes, each with its own try, so an exception in one pass ends
     * that pass silently while the later passes still run.
     */
    public synchronized void render(GL10 gl, float timeStep) {
        try {
            this.effectIndex = 0;
            while (this.effectIndex < 500) {
                if (this.bodies[this.effectIndex] != null) {
                    // A dead sprite is killed and its slot set to null instead of being drawn; an
                    // exception from any sprite stops the pass, and the bodies in later slots are
                    // not drawn in that frame.
                    if (this.bodies[this.effectIndex].dead) {
                        this.bodies[this.effectIndex].kill();
                        this.bodies[this.effectIndex] = null;
                    } else {
                        this.bodies[this.effectIndex].draw(gl, timeStep);
                    }
                }
                this.effectIndex++;
            }
        } catch (Exception e) {
        }
        // Joint pass: with no joint set, it loops through all ten slots without effect.
        try {
            this.effectIndex = 0;
            while (this.effectIndex < 10) {
                if (this.joints[this.effectIndex] != null) {
                    // any joint entry aborts this pass through the catch below
                    if (this.joints[this.effectIndex] != null) {
                        throw null;
                    }
                    throw null;
                }
                this.effectIndex++;
            }
        } catch (Exception e) {
        }
        // Effect pass: an entry whose ready flag is set is dropped without a final draw; the
        // others are updated and drawn with the same timeStep.
        try {
            this.effectIndex = 0;
            while (this.effectIndex < 100) {
                if (this.effects[this.effectIndex] != null) {
                    if (this.effects[this.effectIndex].ready) {
                        this.effects[this.effectIndex] = null;
                    } else {
                        this.effects[this.effectIndex].updateAndDraw(gl, timeStep);
                    }
                }
                this.effectIndex++;
            }
        } catch (Exception e) {
        }
    }
}
