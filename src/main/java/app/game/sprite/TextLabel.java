/*
 * Lays out a text string as one sprite per character and animates and draws those sprites each
 * frame. The constructor and setText call layoutText, which wraps the text into lines by measured
 * width, sizes the glyph array to the total character count, and then positionLines places each
 * character by alignment. updateAndDraw advances the pulse and flash timers, a spin or rotate-to,
 * the four offset and scale values and the overall scale. It reports each completion to the
 * engine's update handler with a numeric event code, then updates up to ten effects and draws
 * every glyph. Changes to rotation or scale re-run placement so that the glyphs follow.
 */
package app.game.sprite;

import app.util.StringUtils;

import app.game.sprite.effect.Effect;
import app.runtime.NumberItem;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

// 中文标签定义

public class TextLabel {
	/**
	 * Wrapped lines from splitWords; null when the text is null or yields no lines.
	 */
	public String[] lines;
	/**
	 * Total characters across all lines; equals glyphs.length whenever glyphs is non-null.
	 */
	public int charCount = 0;
	/**
	 * One sprite per character in line order; for right alignment each line's slots hold its
	 * characters last to first.
	 */
	public GameSprite[] glyphs;
	/**
	 * Number of lines from the last wrap, used by positionLines to centre the block vertically on
	 * originY.
	 */
	public float lineCount;
	public String text;
	public float originX, originY;
	/**
	 * offsetX, offsetY, scaleX and scaleY are copied into each glyph's tintRed, tintGreen,
	 * tintBlue and tintAlpha; the constructor starts them at 1.
	 */
	public float offsetX, offsetY;
	public float scaleX, scaleY;
	/**
	 * Wrap limit compared against measureWidth, in the same units as font widths times scale.
	 */
	public float maxWidth;
	/**
	 * -1 left, 0 centre, +1 right; with any other value positionLines places no glyphs.
	 */
	public int align;
	/**
	 * Multiplies character widths and line height; the scaling animation changes it and re-runs
	 * layout.
	 */
	public float scale;
	public float rotation;
	public boolean ready;
	public boolean visible;
	public BitmapFont font;
	public int effectIndex; // index into effects while updating them
	/**
	 * Per-frame increment shared by all the animation blocks; each block overwrites it before use.
	 */
	public float step;

	/**
	 * A pulse is active while pulseDuration is nonzero and ends once GameEngine.getStartTime()
	 * passes pulseEndTime; flash uses its own pair the same way.
	 */
	public long pulseEndTime = 0; // 漂浮起动时间
	public long pulseDuration = 0; // 漂浮时间

	public long flashEndTime = 0; // 闪光消失时间
	public long flashDuration = 0; // 闪光时间

	/**
	 * A spinCount of zero or less spins without end; a positive count stops after that many full
	 * turns.
	 */
	public boolean spinning = false; // 旋转状态
	public float spinSpeed = 0; // 旋转速度
	public float spinAngle = 0; // 当前进度
	public int spinCount = 0; // 旋转圈数

	public boolean rotating = false; // 转向状态
	public float rotateTarget = 0; // 转向目标
	/**
	 * Signed speed per unit of delta, set by rotateTo; its sign picks the turning direction.
	 */
	public float rotateSpeed = 0; // 转向速度

	/**
	 * All four values below animate together; the move ends only when all four speeds are zero,
	 * and a speed is zeroed when its value reaches its target.
	 */
	public boolean moving = false; // 移动状态
	public float targetOffsetX = 0; // 目标横坐标
	public float moveSpeedX = 0; // 横坐标移动速度
	public float targetOffsetY = 0; // 目标纵坐标
	public float moveSpeedY = 0; // 纵坐标移动速度
	public float targetScaleX = 0; // 目标宽度比例
	public float scaleSpeedX = 0; // 宽度缩放速度
	public float targetScaleY = 0; // 目标高度比例
	public float scaleSpeedY = 0; // 高度缩放速度

	public boolean scaling = false; // 缩放状态
	public float targetScale = 0; // 目标缩放比例
	public float scaleSpeed; // 缩放速度

	/**
	 * Ten effect slots; addEffect fills the first free one and a finished effect frees its slot
	 * during updateAndDraw.
	 */
	public Effect[] effects = new Effect[10];


	/** 可显示的数字项目 */
	public NumberItem item = null;

	/** 创建中文标签 */
	public TextLabel(String text, BitmapFont font, float x, float y,
			float lineWidth, int align) {
		this.text = text;
		this.originX = x;
		this.originY = y;
		this.maxWidth = lineWidth;
		this.align = align;
		this.font = font;
		this.scale = 1.0f;
		this.lineCount = 0;
		this.ready = false;
		this.offsetX = 1.0f;
		this.offsetY = 1.0f;
		this.scaleX = 1.0f;
		this.scaleY = 1.0f;
		this.visible = true;
		// Every field that layoutText reads (font, scale, maxWidth, align, origin, tints) is set
		// before this call.
		layoutText();
	}

	/** 填写坐标到字符缓冲区 */
	private void placeGlyph(int i, GameSprite[] glyphs, float x, float y, int charCode) {
		GameSprite spr = glyphs[i]; // sprite for this char
		// The sprite frame is the font's character index plus one.
		spr.setSheet(font);
		spr.setFrame(charCode + 1);
		spr.setScale(this.scale, this.scale);
		// The four offset and scale fields become the glyph's tint channels.
		spr.tintRed = this.offsetX;
		spr.tintGreen = this.offsetY;
		spr.tintBlue = this.scaleX;
		spr.tintAlpha = this.scaleY;
		spr.posX = x;
		spr.posY = y;
		spr.updateVertices();
		spr.halfWidth = this.originX;
		spr.halfHeight = this.originY + font.cellSize / 2.0f;
		spr.enabled = false;
		spr.setRotation(this.rotation);
		spr.visible = this.visible;
	}

	/** 应用色彩偏移到字符缓冲区 */
	private void applyGlyphOffsets() {
		if (glyphs == null) // null or empty text has no glyphs
			return;
		// Only the tints are rewritten, so this is cheaper than a full relayout when just those
		// values change.
		for (GameSprite spr : glyphs) {
			spr.tintRed = this.offsetX;
			spr.tintGreen = this.offsetY;
			spr.tintBlue = this.scaleX;
			spr.tintAlpha = this.scaleY;
		}
	}

	/**
	 * Remaining fraction (end − now) / duration, e.g. end 5000, now 4000, duration 2000 gives 0.5,
	 * falling toward 0; a finished pulse or a zero duration returns 0 before the division.
	 */
	public float pulseProgress() { // 0.0 ~ 1.0
		if (isPulseFinished() || pulseDuration == 0)
			return 0;
		double p = (double) (pulseEndTime - GameEngine.getStartTime()) / (double) pulseDuration;
		return (float) p;
	}

	/**
	 * Same as pulseProgress but for the flash end time and duration.
	 */
	public float flashProgress() { // 0.0 ~ 1.0
		if (isFlashFinished() || flashDuration == 0)
			return 0;
		double p = (double) (flashEndTime - GameEngine.getStartTime()) / (double) flashDuration;
		return (float) p;
	}

	/** 按最大宽度把文本拆分成行 */
	private String[] splitWords(String text) {
		if (text == null) {
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		// Greedy wrap over space-separated tokens: candidate is the current line plus the newest
		// word, and line is the last version that fitted.
		int wordCount = StringUtils.countTokens(text, ' ');
		String candidate = StringUtils.getToken(text, 0, ' ');
		String word = "";
		String line = candidate;
		// Trace with "aa bb cc" where only "aa bb" fits: i=1 sets line "aa", candidate "aa bb";
		// i=2 fits, so line "aa bb", candidate "aa bb cc"; after the loop that overflows, so "aa
		// bb" is committed and "cc" becomes the last line.
		for (int i = 1; i < wordCount; i++) {
			// 超出宽度时提交上一行，并以上一个单词开始新行 (the first pass holds one word only)
			if (i > 1 && measureWidth(candidate) > maxWidth) {
				result.add(line);
				line = word;
			} else {
				line = candidate;
			}
			word = StringUtils.getToken(text, i, ' ');
			candidate = StringUtils.joinTokens(line, word, ' ');
		}
		// A single word wider than maxWidth is still committed as its own line; word is then
		// empty, so nothing more is added.
		if (measureWidth(candidate) > maxWidth) {
			result.add(line);
			candidate = word;
		}
		if (candidate.length() > 0) {
			result.add(candidate);
		}
		// lineCount is refreshed here, so every relayout updates the vertical centring.
		lineCount = result.size();
		return result.toArray(new String[result.size()]);
	}

	/** 安排中文文本 */
	private void layoutText() {
		this.lines = splitWords(this.text);
		if (this.lines == null) {
			charCount = 0;
			this.glyphs = null;
			return;
		}
		if (this.lines.length < 1) {
			charCount = 0;
			this.glyphs = null;
			// An empty wrap result also clears lines, so positionLines returns early.
			this.lines = null;
			return;
		}
		// The sum of line lengths is the number of glyph sprites needed.
		int count = 0;
		int len = this.lines.length;
		for (int i = 0; i < len; i++) {
			count += this.lines[i].length();
		}
		if (count < 1) {
			charCount = 0;
			this.glyphs = null;
			return;
		}
		// 创建字符矩阵
		if (glyphs == null || charCount != count) {
			// Sprites are reallocated only when the character count changes, so scale steps that
			// re-run layout reuse the existing sprites.
			charCount = count;
			glyphs = new GameSprite[charCount];
			for (int i = 0; i < charCount; i++) {
				glyphs[i] = new GameSprite(originX, originY, font.cellSize,
						font.cellSize, font);
				glyphs[i].dead = false;
			}
		}

		positionLines(); // 标记文字位置
	}

	/** 定位标签行 */
	private void positionLines() {
		if (this.lines == null) {
			return;
		}
		if (this.lines.length < 1) {
			return;
		}
		float x = originX;
		// Starts half the block height above originY: with cellSize 16, scale 1 and 3 lines, y =
		// originY − 17 × 3 / 2 = originY − 25.5.
		float y = originY - (lineHeight() + 1f) * lineCount / 2.0f;
		// Running index of each line's first glyph slot, so every line writes its own range.
		int glyphBase = 0;
		for (String line : this.lines) {
			// 按对齐方式放置字符
			switch (align) {
			case -1: // left
				placeWord(line, glyphBase, glyphs, x, y);
				break;
			case 0: // center
				// Shifts left by half of the width that placeWord will advance through, including
				// the 1-unit gaps.
				x -= measureWidth(line) / 2.0f;
				placeWord(line, glyphBase, glyphs, x, y);
				break;
			case +1: // right
				int len = line.length();
				if (len < 1) {
					break;
				}
				int gIndx = glyphBase;
				// Walks from the last character back, moving x left before placing, so the line
				// ends one unit left of originX.
				for (int i = len - 1; i >= 0; i--) {
					String ch = line.substring(i, i + 1);
					int ci = font.indexOfChar(ch);
					x = x - font.widthOf(ch) * this.scale - 1.0f;
					placeGlyph(gIndx, glyphs, x, y, ci);
					gIndx++;
				}
				break;
			}
			glyphBase = glyphBase + line.length();
			// x goes back to originX so every line starts from the anchor; y steps down one line
			// height plus 1.
			x = originX;
			y = y + lineHeight() + 1f;
		}
	}

	/** 获取最大文字高度 */
	public float lineHeight() {
		// cellSize times scale, or 0 when there is no font.
		float h = font == null ? 0.0f : font.cellSize;
		h = h * scale;
		return h;
	}

	/** 计算行的宽度，以像素为单位 */
	private float measureWidth(String line) {
		// A missing font throws NullPointerException here rather than returning a width.
		if (font == null) {
			throw new NullPointerException();
		}
		float w = 0;
		for (int i = 0, len = line.length(); i < len; i++) {
			String ch = line.substring(i, i + 1);
			w += font.widthOf(ch);
		}
		// The 1-unit gap per character is added after scaling, so it does not grow with scale;
		// e.g. "ab" with widths 8 and 10 at scale 2 gives 18 × 2 + 2 = 38.
		w *= this.scale;
		// 每个字符加上1像素间距
		w += line.length() * 1f;
		return w;
	}

	/** 为行安置字符缓冲区 */
	private void placeWord(String word, int glyphStart, GameSprite[] glyphs, float x,
			float y) {
		int len = word.length();
		if (len < 1) {
			return;
		}
		for (int i = 0; i < len; i++) {
			String ch = word.substring(i, i + 1);
			int ci = font.indexOfChar(ch);
			placeGlyph(glyphStart, glyphs, x, y, ci);
			// Advances by the same width × scale + 1 that measureWidth counts, so centred lines
			// land as measured.
			x = x + font.widthOf(ch) * this.scale + 1.0f;
			glyphStart++;
		}
	}

	/** 更新 */
	public void updateAndDraw(GL10 gl, float delta) {
		// With no glyphs nothing runs, including timers, animations and effects.
		if (this.glyphs == null) {
			return;
		}
		// 更新阶段过程
		if (this.pulseDuration != 0) { // 漂浮
			if (this.isPulseFinished()) {
				this.pulseDuration = 0;
				this.pulseEndTime = 0;
				if (GameEngine.getInstance().updateHandler != null) {
					GameEngine.getInstance().updateHandler.onLabelEvent(this, this.item, 1);
				}
			}
		}
		if (this.flashDuration != 0) { // 闪光
			if (this.isFlashFinished()) {
				this.flashEndTime = 0;
				this.flashDuration = 0;
				if (GameEngine.getInstance().updateHandler != null) {
					GameEngine.getInstance().updateHandler.onLabelEvent(this, this.item, 2);
				}
			}
		}

		if (this.spinning) { // 连续转向
			// step keeps spinSpeed's sign for the rotation, but spinAngle adds its absolute value
			// so turns are counted in either direction.
			this.step = this.spinSpeed * delta;
			this.spinAngle += Math.abs(this.step);
			if (this.spinAngle >= 360.0f) {
				this.spinAngle -= 360.0f;
				// Only a positive count is decremented; zero or less never reaches the stop
				// branch.
				if (this.spinCount > 0) {
					this.spinCount--;
					if (this.spinCount < 1) { // 旋转圈数完成
						this.spinning = false;
						this.spinSpeed = 0;
						this.spinCount = 0;
						this.spinAngle = 0;
						if (GameEngine.getInstance().updateHandler != null) {
							GameEngine.getInstance().updateHandler.onLabelEvent(this, this.item, 6);
						}
					}
				}
				if (this.spinning) { // 继续旋转
					if (GameEngine.getInstance().updateHandler != null) {
						GameEngine.getInstance().updateHandler.onLabelEvent(this, this.item, 5);
					}
				}
			}
			this.rotateBy(this.step);
		} else {
			// A rotate-to is advanced only when no spin is running.
			if (this.rotating) { // 转向
				step = this.rotateSpeed * delta; // keeps rotateSpeed's sign: the shorter way round
				// Snaps to the target once no more than one frame's step remains, so the rotation
				// stops exactly on it; event 7 is sent then.
				if (Math.abs(GameEngine.angleDiff(this.rotateTarget, this.rotation)) <= Math
						.abs(step)) {
					this.setRotation(this.rotateTarget);
					rotateTarget = 0;
					rotateSpeed = 0;
					this.rotating = false;
					if (GameEngine.getInstance().updateHandler != null) {
						GameEngine.getInstance().updateHandler.onLabelEvent(this, this.item, 7);
					}
				} else
					this.rotateBy(this.step);
			}
		}

		if (this.moving) { // 移动
			// 横坐标
			boolean tintChanged = false;
			// Each of the four values moves by |speed × delta| toward its target, so the speed's
			// sign is ignored; e.g. offsetX 0.2 toward 1 at speed 0.5 and delta 1 gives 0.7, then
			// 1.2 clamped to 1 with the speed zeroed.
			step = Math.abs(this.moveSpeedX * delta);
			if (this.offsetX < this.targetOffsetX) {
				this.offsetX += this.step;
				if (this.offsetX >= this.targetOffsetX) {
					this.offsetX = this.targetOffsetX;
					moveSpeedX = 0;
				}
				tintChanged = true;
			} else if (this.offsetX > this.targetOffsetX) {
				this.offsetX -= this.step;
				if (this.offsetX <= this.targetOffsetX) {
					this.offsetX = this.targetOffsetX;
					moveSpeedX = 0;
				}
				tintChanged = true;
			}
			// 纵坐标
			step = Math.abs(this.moveSpeedY * delta);
			if (this.offsetY < this.targetOffsetY) {
				this.offsetY += this.step;
				if (this.offsetY >= this.targetOffsetY) {
					this.offsetY = this.targetOffsetY;
					moveSpeedY = 0;
				}
				tintChanged = true;
			} else if (this.offsetY > this.targetOffsetY) {
				this.offsetY -= this.step;
				if (this.offsetY <= this.targetOffsetY) {
					this.offsetY = this.targetOffsetY;
					moveSpeedY = 0;
				}
				tintChanged = true;
			}
			// 标签缩放
			step = Math.abs(this.scaleSpeedX * delta);
			if (this.scaleX < this.targetScaleX) {
				this.scaleX += this.step;
				if (this.scaleX >= this.targetScaleX) {
					this.scaleX = this.targetScaleX;
					scaleSpeedX = 0;
				}
				tintChanged = true;
			} else if (this.scaleX > this.targetScaleX) {
				this.scaleX -= this.step;
				if (this.scaleX <= this.targetScaleX) {
					this.scaleX = this.targetScaleX;
					scaleSpeedX = 0;
				}
				tintChanged = true;
			}
			step = Math.abs(this.scaleSpeedY * delta);
			if (this.scaleY < this.targetScaleY) {
				this.scaleY += this.step;
				if (this.scaleY >= this.targetScaleY) {
					this.scaleY = this.targetScaleY;
					scaleSpeedY = 0;
				}
				tintChanged = true;
			} else if (this.scaleY > this.targetScaleY) {
				this.scaleY -= this.step;
				if (this.scaleY <= this.targetScaleY) {
					this.scaleY = this.targetScaleY;
					scaleSpeedY = 0;
				}
				tintChanged = true;
			}
			// Glyph tints are rewritten only on frames where some value moved.
			if (tintChanged)
				applyGlyphOffsets();
			// The move ends only when all four speeds are zero, so an axis whose speed is never
			// zeroed keeps the move running.
			if (moveSpeedX == 0 && moveSpeedY == 0 && scaleSpeedX == 0 && scaleSpeedY == 0) { // 移动完毕
				moving = false;
				targetScaleY = 0;
				scaleSpeedY = 0;
				if (GameEngine.getInstance().updateHandler != null) {
					GameEngine.getInstance().updateHandler.onLabelEvent(this, this.item, 3);
				}
			}
		}
		if (this.scaling) { // 缩放
			// The step is clamped at targetScale, so the equality test below becomes true on the
			// final frame.
			step = Math.abs(this.scaleSpeed * delta);
			if (this.scale < this.targetScale) {
				this.scale += step;
				if (this.scale > targetScale) {
					this.scale = targetScale;
				}
				// Relayout is needed because character widths and line height depend on scale.
				layoutText(); // update characters
			} else if (this.scale > this.targetScale) {
				this.scale -= step;
				if (this.scale < targetScale) {
					this.scale = targetScale;
				}
				layoutText(); // update characters
			}
			if (this.scale == this.targetScale) { // 标签缩放完毕
				scaling = false;
				if (GameEngine.getInstance().updateHandler != null) {
					GameEngine.getInstance().updateHandler.onLabelEvent(this, this.item, 4);
				}
			}
		}
		// effectIndex is the public loop index, so an effect's update can read which slot is
		// running.
		effectIndex = 0;
		// Runs in slot order; a finished effect's slot is cleared right after its update.
		while (effectIndex < 10) {
			if (effects[effectIndex] != null) {
				effects[effectIndex].update(this, delta);
				if (effects[effectIndex].finished) {
					effects[effectIndex] = null;
				}
			}
			effectIndex++;
		}
		// 渲染阶段
		for (GameSprite glyph : this.glyphs) {
			if (glyph == null) {
				continue;
			}
			glyph.draw(gl, delta);
		}
	}

	/** 设定旋转 */
	public void setRotation(float angle) {
		// Placement is re-run because placeGlyph hands the new rotation to every glyph.
		rotation = GameEngine.floatMod(angle, 360);
		positionLines();
	}

	/** 设定转向 */
	public void rotateBy(float angle) {
		rotation = GameEngine.floatMod(rotation + angle, 360);
		positionLines();
	}

	/** 设定转向目标 */
	public void rotateTo(float targetAngle, float time) {
		// A non-positive time jumps straight to the angle and sends no event 7.
		if (time <= 0) {
			rotateTarget = 0;
			rotateSpeed = 0;
			this.rotating = false;
			this.setRotation(targetAngle);
			return;
		}
		rotateTarget = targetAngle;
		// GameEngine.angleDiff from the current to the target angle, divided by time, gives the
		// speed per unit of delta that updateAndDraw uses.
		rotateSpeed = GameEngine.angleDiff(rotation, targetAngle) / time;
		this.rotating = true;
	}

	/** 设定文本内容 */
	public void setText(String text) {
		// Null-safe comparison; unchanged text skips the relayout.
		if (this.text == null ? text == null : this.text.equals(text))
			return;
		this.text = text;
		layoutText();
	}

	/** 是否已经完全消失 */
	public boolean isPulseFinished() {
		// Finished only strictly after the end time.
		return GameEngine.getStartTime() > pulseEndTime;
	}

	/** 是否已经清除闪光 */
	public boolean isFlashFinished() {
		return GameEngine.getStartTime() > flashEndTime;
	}

	/** 设定色彩偏转 */
	public void setColor(float ox, float oy, float sx, float sy) {
		this.offsetX = ox;
		this.offsetY = oy;
		this.scaleX = sx;
		this.scaleY = sy;
		// The new values take effect on the glyphs at once, without a relayout.
		applyGlyphOffsets();
	}

	/** 增加效果 */
	public void addEffect(Effect e) {
		// Adding the same effect instance twice is ignored.
		for (int i = 0; i < 10; i++)
			if (effects[i] == e)
				return;
		for (int i = 0; i < 10; i++) {
			if (effects[i] == null) {
				effects[i] = e;
				return;
			}
		}
		// With all ten slots full, the new effect and all ten existing ones are finished;
		// updateAndDraw then clears the finished ones.
		e.finish();
		for (int i = 0; i < 10; i++) {
			effects[i].finish();
		}
	}
}
